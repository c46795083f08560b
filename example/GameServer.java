/*
 * Example: what a game server does with the library. Run it with scripts/example.sh from the
 * project root: it reads the shipped conf/configBroker.json and is answered by the stand-in payment
 * service in stubs/.
 */

import com.zaltatia.broker.Broker;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class GameServer {
    private static final GameServer instance = new GameServer();
    /** Two payment answers and one chat record. */
    private final CountDownLatch received = new CountDownLatch(3);

    public static GameServer getInstance() {
        return instance;
    }

    /** Called by the library with "userId|enable[|detail]". */
    public void onPaymentAnswer(String answer) {
        System.out.println("payment answer: " + answer);
        received.countDown();
    }

    public static void main(String[] args) throws Exception {
        Broker broker = Broker.getInstance();
        broker.setProcess(GameServer.class, "onPaymentAnswer");
        broker.addProcessor("chat", message -> {
            System.out.println("chat: " + message);
            instance.received.countDown();
        });

        broker.sendLog("login|1001");
        broker.sendCheckPayment("1001", "room1");
        broker.sendCheckPayment("1002", "room2");
        // A custom record, keyed "chat", on this server's partition of its own response topic.
        String gameId = broker.getConfig().getString("gameId");
        broker.send("chat", "hello from the game", gameId + "Response");

        boolean all = instance.received.await(60, TimeUnit.SECONDS);
        System.out.println("getEnablePayment(1001) = " + broker.getEnablePayment("1001"));
        System.out.println("getEnablePayment(1002) = " + broker.getEnablePayment("1002"));
        System.out.println("report: " + broker.createReport());
        System.exit(all ? 0 : 1);
    }
}
