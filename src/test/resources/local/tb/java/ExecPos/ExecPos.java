public class ExecPos {
    public static void main(String[] args) {
        System.out.println("positive");
    }
}
