public class CompileBad {
    int x = "text";
}
