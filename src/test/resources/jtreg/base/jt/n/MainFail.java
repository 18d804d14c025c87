/*
 * @test
 * @run main/fail MainFail
 * @clean MainFail
 */
public class MainFail {
    public static void main(String[] args) {
        System.exit(1);
    }
}
