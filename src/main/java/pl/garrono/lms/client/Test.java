/*
 * Command-line check that builds a CMIWrapper for a local endpoint and an ID string, reads the
 * state, and then exits.
 */
package pl.garrono.lms.client;

import java.net.URL;

public class Test
{
    public static void main(String[] args)
    {
        try {
            RuntimeAPI rapi = new CMIWrapper(new URL("http://localhost:80/cmiapi/cmiapi"),
                    "C739B1613252D21064B9A728536985C6_99_reward.elementary_103_a1_1", null);
            rapi.getState();
            rapi.exit();
            System.out.println("done");
        }
        catch (Exception x) {
            // Any failure, including a connection or URL error, is printed here, and "done" is
            // then not printed.
            x.printStackTrace();
        }
    }
}
