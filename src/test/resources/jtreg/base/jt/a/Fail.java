/*
 * @test
 * @run main Fail
 */
public class Fail {
    public static void main(String[] args) {
        throw new RuntimeException("fails on purpose");
    }
}
