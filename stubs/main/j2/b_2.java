// Stand-in for a Flutter engine type that the host app provides; EnginePlugin.EngineBinding only names it.
package j2;

public class b_2 {
}
