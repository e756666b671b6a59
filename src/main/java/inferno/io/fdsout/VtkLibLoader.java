package inferno.io.fdsout;

import vtk.vtkNativeLibrary;

/**
 * Loads the VTK native libraries the fdsout classes use, from the folder named by the system
 * property vtk.lib.dir, else from java.library.path. Loading again is a no-op.
 */
public class VtkLibLoader {
  public static void loadReq() {
    // Only these four modules are loaded. A VTK class from any other module needs its library
    // added here.
    vtkNativeLibrary.LoadNativeLibraries(vtkNativeLibrary.vtkCommonCore,
        vtkNativeLibrary.vtkCommonDataModel, vtkNativeLibrary.vtkCommonExecutionModel,
        vtkNativeLibrary.vtkFiltersCore);
  }
}
