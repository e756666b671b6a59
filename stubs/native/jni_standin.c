/* Stand-in for the application's own JNI library, which TestSim.initGraphics loads with
 * System.loadLibrary when show_vis is set (build.sh names it as TestSim asks). No class of this
 * program declares a native method, so all it has to give the JVM is the JNI version it needs. */
int JNI_OnLoad(void *vm, void *reserved)
{
	return 0x00010008; /* JNI_VERSION_1_8 */
}
