/*
 * Stand-in for the MATLAB-compiled LoadMatFile component of the MATLAB runtime: reads back the
 * struct that DumpMatFile_2 wrote, as the first of the asked outputs.
 */
package LoadMatFile

import com.mathworks.toolbox.javabuilder.MWArray

class LoadMatFile_2 {
    Object[] loadMatFile(int numberOfOutputs, String fileName) {
        return [MWArray.deserialize(new File(fileName).bytes)] as Object[]
    }
}
