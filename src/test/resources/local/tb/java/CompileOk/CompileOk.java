public class CompileOk {
}
