/*
 * Builds a JFrame on the server with one remote call per step, the same steps that
 * ListenerSample.showFrame runs, and then registers the key listener pair without giving a
 * parameter-type array.
 */
package example.test;

import com.tortevan.rci.Packet;
import com.tortevan.rci.client.Rci;

import javax.swing.JLabel;

/**
 * RCIライブラリ リスナーの利用 テスト
 */
public class Test21 {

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

			Packet pkt = rci.invoke("new", "javax.swing.JFrame", "GUI sample callback test");
			rci.exec(pkt, "setBounds", 200, 200, 200, 160);
			// setSize replaces the 200x160 size set by setBounds, so the window stays at position
			// 200,200 but becomes 400x200.
			rci.exec(pkt, "setSize", 400, 200);
			// The JLabel is created on the client and sent as an argument, whereas ListenerSample
			// creates its label inside the server process.
			rci.exec(pkt, "add", new JLabel(" please type some key "));
			rci.exec(pkt, "setVisible", Boolean.TRUE);
			// リスナ付きフレームの表示
			String listenerMethodName = "addKeyListener";

			/*
			 * Clientクラスパスの指定
			 * 引数ClientKeyEventは、リスナ実行時にクライアント側のクラスとなる
			 */
			ClientKeyEvent cke = new ClientKeyEvent();
			ServerKeyEvent ske = new ServerKeyEvent();
			rci.registListener(pkt, cke, listenerMethodName, ske);

		} catch (Exception e) {
			// 任意の例外処理
			e.printStackTrace();
		}
	}

}
