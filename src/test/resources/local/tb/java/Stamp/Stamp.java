public class Stamp {
    public static void main(String[] args) {
        System.out.println("stamp " + System.nanoTime());
        System.out.println("value 42");
    }
}
