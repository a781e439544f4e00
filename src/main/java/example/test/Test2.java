/*
 * A client demo that creates a ListenerSample on the server, shows its window, and registers a
 * pair of key listeners through its addKeyListener method. ClientKeyEvent is the class used on the
 * client side, while ServerKeyEvent passes each key event on through the invoker.
 */
package example.test;

import com.tortevan.rci.Packet;
import com.tortevan.rci.client.Rci;

import java.awt.event.KeyListener;

/**
 * RCIライブラリ リスナーの利用 テスト
 */
public class Test2 {

	public static void main(String[] args) {
		/*
		 * RCISvrの情報を設定
		 */
		String server = "localhost";
		int port = 5243;

		/*
		 * RCIをnew
		 */
		Rci rci = new Rci();

		try {
			/*
			 * RCISvrに接続
			 */
			rci.connect(server, port);

			/*
			 * ログイン認証する。
			 */
			String userName = "山田太郎";
			String password = "pass";
			rci.authUser(userName, password, "SHA-256", 0);

			Packet pkt = rci.invoke("new", "example.test.ListenerSample");
			pkt = rci.exec(pkt, "showFrame");

			// リスナ付きフレームの表示
			String listenerMethodName = "addKeyListener";
			// This matches the single KeyListener parameter of ListenerSample.addKeyListener.
			Class<?>[] paramTypes = {KeyListener.class};

			/*
			 * Clientクラスパスの指定
			 * 引数ClientKeyEventは、リスナ実行時にクライアント側のクラスとなる
			 */
			ClientKeyEvent cke = new ClientKeyEvent();
			ServerKeyEvent ske = new ServerKeyEvent();
			pkt = rci.registListener(pkt, paramTypes, cke, listenerMethodName, ske);

		} catch (Exception e) {
			// 任意の例外処理
			e.printStackTrace();
		}
	}

}
