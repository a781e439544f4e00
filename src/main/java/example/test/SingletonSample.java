/*
 * Holds one shared counter in a single instance, created when the class loads and starting at
 * zero.
 */
package example.test;

public class SingletonSample {

	private static SingletonSample own = new SingletonSample();
	private int count;

	private SingletonSample() {
		count = 0;
	}

	public static SingletonSample getInstance() {
		return own;
	}

	public int getCount() {
		return this.count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
