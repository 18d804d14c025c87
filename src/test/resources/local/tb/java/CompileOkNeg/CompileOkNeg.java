public class CompileOkNeg {
}
