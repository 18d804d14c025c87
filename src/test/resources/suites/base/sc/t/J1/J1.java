public class J1 {
    public static void main(String[] args) {
        System.out.println("J1 ran");
    }
}
