/*
 * Stand-in for the MATLAB-compiled DumpMatFile component of the MATLAB runtime: writes a struct to
 * a file in the stand-in arrays' serialized form.
 */
package DumpMatFile

import com.mathworks.toolbox.javabuilder.MWStructArray

class DumpMatFile_2 {
    void dumpMatFile(String fileName, MWStructArray struct) {
        new File(fileName).bytes = struct.serialize()
    }
}
