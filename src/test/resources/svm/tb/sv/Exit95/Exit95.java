public class Exit95 {
    public static void main(String[] args) {
        System.out.println("exit 95");
        System.exit(95);
    }
}
