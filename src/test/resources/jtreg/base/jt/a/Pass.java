/*
 * @test
 * @summary passes when run with its argument
 * @build Helper
 * @run main Pass hello
 * @clean Helper
 */
public class Pass {
    public static void main(String[] args) {
        System.out.println("Pass ran with " + args[0] + " and " + Helper.NAME);
    }
}
