// Stand-in for the AnyLayer library type that the project's own per/goweii/anylayer/CCocc.java
// (a cut-down global config) refers to; c0Oo0cC is the animator-creator type its two config
// fields hold. Nothing in the app calls into either.
package per.goweii.anylayer;

public class cC0oCCo0 {

    public interface c0Oo0cC {
    }
}
