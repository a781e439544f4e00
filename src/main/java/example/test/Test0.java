/*
 * A client walkthrough that connects to the remote-call server, exchanges encryption keys, logs
 * in, and then runs a static call, an instance call and a HashMap put and get on the server before
 * it disconnects. Each step runs in order on the same Rci object, after the connection and the
 * login. Any exception prints its stack trace and ends the process with status 3.
 */
package example.test;

import com.tortevan.rci.Packet;
import com.tortevan.rci.client.Rci;

import java.util.Date;

/**
 * RCIライブラリ 接続、認証テスト
 */
public class Test0 {

	public static void main(String[] args) {
		try {
			/*
			 * RCISvrの情報を設定
			 */
			String server = "127.0.0.1";
			int port = 5243;

			/*
			 * RCIをnew
			 */
			Rci rci = new Rci();

			/*
			 * RCISvrに接続
			 */
			rci.connect(server, port);
			System.out.println("before " + new Date());

			/*
			 *  暗号鍵を交換
			 */
			System.out.println("鍵交換中");
			rci.invokeExchangeKey();
			System.out.println("after " + new Date());

			/*
			 * ログイン認証する。
			 */
			String userName = "山田太郎";
			String password = "01b7463fd444a41d45e38cbc079fef3f63d738fd43b70c673e236ec7805c4e7b";
			System.out.println("ログイン認証");
			rci.invokeCertificateUser(userName, password, "SHA-256", 0);

			/*
			 * スタティックメソッドの実行
			 */
			System.out.println("スタティックメソッドの実行");
			Packet result = rci.invoke("static", "java.lang.System", "getProperty", "user.dir");
			System.out.println("serverのuser.dir:" + result.getResult());

			/*
			 * インスタンスメソッドの実行
			 */
			System.out.println("インスタンスメソッドの実行");
			Packet date = rci.invoke("new", "java.util.Date");
			// getMonth counts from zero, which is why the label says minus one; for March it
			// prints 2.
			date = rci.exec(date, "getMonth");
			System.out.println("今月-1：" + date.getResult());

			/*
			 * HashMapへの値の設定と取得
			 */
			Packet map = rci.invoke("new", "java.util.HashMap");
			rci.exec(map, "put", "age", 21);
			int age = 0;
			age = rci.exec(map, "get", "age").toResult(age);
			System.out.println("serverのHashMapに設定した値:" + age);

			rci.exec(date);
			rci.exec(map);

			/*
			 * 接続を解除
			 */
			rci.disconnect();

		} catch (Exception e) {
			e.printStackTrace();
			System.exit(3);
		}
	}

}
