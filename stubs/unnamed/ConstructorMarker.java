// Stand-in for Kotlin's DefaultConstructorMarker; always passed as null.
package unnamed;

public class ConstructorMarker {
    ConstructorMarker() {}
}
