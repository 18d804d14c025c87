public class ExecNegZero {
    public static void main(String[] args) {
    }
}
