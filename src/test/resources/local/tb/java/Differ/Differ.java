public class Differ {
    public static void main(String[] args) {
        System.out.println("actual");
    }
}
