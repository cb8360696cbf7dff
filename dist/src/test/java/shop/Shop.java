package shop;

import org.apache.jasper.servlet.JspServlet;
import org.springframework.web.servlet.DispatcherServlet;

import valvadex.TRACE;

/**
 * The application the app-service tests hook by name: order, split and view as services, price and
 * tax as methods, hint, first and last as trace-helper points.
 */
public class Shop {
	public int order(int n) throws Exception {
		if (n < 0)
			throw new IllegalStateException("negative " + n);
		TRACE.profile("note", "order " + n, 0, n);
		return price(n);
	}

	int price(int n) throws InterruptedException {
		Thread.sleep(20);
		return n * 10 + tax(n * 10);
	}

	public static int tax(int p) {
		return p / 10;
	}

	/** Prices on another thread, which joins this transaction. */
	public int split(final int n) throws Exception {
		final Object ctx = TRACE.jump();
		final int[] r = new int[1];
		Thread t = new Thread() {
			public void run() {
				TRACE.set(ctx);
				r[0] = tax(n);
			}
		};
		t.start();
		t.join();
		return r[0];
	}

	/** A page whose handler error Spring resolves. */
	public void view(String page) throws Exception {
		new JspServlet().serviceJspFile(null, null, page, false);
		new DispatcherServlet().processHandlerException(null, null, this, new IllegalArgumentException("bad " + page));
		hint(first(page), last(page));
	}

	public String hint(String a, int b) {
		return a + b;
	}

	public String first(String s) {
		return s.toUpperCase();
	}

	public static int last(String s) {
		return s.length();
	}
}
