/*
 * A client walkthrough that connects, installs a fixed key pair instead of exchanging keys, logs
 * in with a plain password and SHA-256, and then reads and updates the counter in the server's
 * SingletonSample. Because the server keeps one shared instance, the first read may already
 * reflect earlier updates. Any exception prints its stack trace and ends the process with status
 * 3.
 */
package example.test;

import com.tortevan.rci.Packet;
import com.tortevan.rci.client.Rci;

import java.util.Date;

/**
 * RCIライブラリ 接続、認証テスト
 */
public class Test1 {

	public static void main(String[] args) {
		try {
			/*
			 * RCISvrの情報を設定
			 */
			String server = "localhost";
			int port = 5243;

			/*
			 * RCIをnew
			 */
			Rci rci = new Rci();

			/*
			 * RCISvrに接続
			 */
			rci.connect(server, port);

			String publicKey = "H4sIAAAAAAAAAFvzloG1uIjBLr8oXS8pvzQvuTI5sbgkJ1UvKzkxKzlVr6AovywzJbVIL7G4Mjc3taQoM1mvqDhRz8k5KNgxoDQpJzPZO7VSVSmLL/pXTgszA5MPA3tufkppTmlxCYOYT1ZiWaJ+bmJJhr5TZrpnXklqemqRtQ8DXwFYp2tFQX5eal5JIUMdA2NFAdAdIiANeiANeggNPX/my6+0/i3LzMDmycCRlFniDHRoiScDJ5Dpk5qXXpLhySCclllUXOKXn1eVWpTvVFmS6lea68nAk5NfnlpcEpxa4pQJ1MBWnJmeV5obzcCZm5iel1lSmpJawsAU7VRRxCAAtjgnMS9dD6gzKbWobc1UWe4pD7qZGBgqCv4jwD8QZmBgYCwtAmld81n8BxtHyAOwMqAow2STd8xOM7gOrw78qrJph8Ztk65tqyv+ac30q9YsEpd7fra2w92twHX6tZnVWc7dzybVRxx7+vvs1ekxrIWdSdEl/Nbzl3rzZz6vlzaqqWAOEu3cI1a57cxrH+UFnxYf9+hV/7F2yy+VryaP/vbLPDS13jV1W+mH3x3BkZXdUT3rgwI+5bvNDT61mXNhfqEJp1HHmbV/9+mdYNiZ+t7bm1OfrS/k0tXavRfjn55/V2Vdc68ldE2ZWT7HpKtMW4742cywz9yoOGXn1H/7t99jLRTNnNgSlhywSdl1fqSPRlXNk2v3/J2L3Le3VbdcDGJfv7DOU0TW4Zdp0cIQbv16Ix5rE07lJ003+aNvnLpYUQyKTWasIQaSYQeymBmB0V0BAF4Ug9V7AgAA";
			String secretKey = "YOUR_SECRET_KEY";
			rci.setCryptKeyPair(publicKey, secretKey);
			System.out.println("before " + new Date());

			/*
			 * ログイン認証する。
			 */
			System.out.println("ログイン認証中");
			String userName = "山田次郎";
			String password = "pass1";
			rci.authUser(userName, password, "SHA-256", 0);
			System.out.println("after " + new Date());

			/*
			 * シングルトンメソッドの実行
			 */
			Packet single = rci.invoke("single", "example.test.SingletonSample", "getInstance");
			single = rci.exec(single, "getCount");
			int count = 0;
			count = single.toResult(count);
			System.out.println("example.test.SingletonSample.getCount():" + count);

			// For example, if the first read returns 0, setCount sends 10 and the second getCount
			// prints 10. Running again against the same server would read 10 and print 20.
			count += 10;
			System.out.println("countを+10に更新");
			single = rci.exec(single, "setCount", count);
			single = rci.exec(single, "getCount");
			System.out.println("example.test.SingletonSample.getCount():" + single.getResult());

			single = rci.exec(single);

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
