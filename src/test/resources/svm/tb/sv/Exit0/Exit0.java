public class Exit0 {
    public static void main(String[] args) {
        System.out.println("loaded by " + Exit0.class.getClassLoader().getClass().getSimpleName());
        System.err.println("to err");
        System.exit(0);
    }
}
