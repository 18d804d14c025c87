public class ExecNeg {
    public static void main(String[] args) {
        System.exit(1);
    }
}
