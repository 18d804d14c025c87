public class Check {
    public static void main(String[] args) {
        System.out.println("args: " + String.join(" ", args));
        // 95 passed, 97 failed
        System.exit(args[0].equals("expected") ? 95 : 97);
    }
}
