import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.draretec.labrador.Server;
import org.draretec.labrador.objects.SimpleObject;
import org.draretec.labrador.types.Variant;

/**
 * A calculator published as "/Calc", its class name, and served over XML-RPC at
 * http://localhost:PORT/xmlrpc/Calc.
 * Run: java -cp target/classes example/Calc.java PORT
 */
public class Calc extends SimpleObject {
	public static final String[] PARAMS_add = { "a", "b" };

	public int add(int a, int b) {
		return a + b;
	}

	public double sum(double[] values) {
		double total = 0;
		for (int i = 0; i < values.length; i++)
			total += values[i];
		return total;
	}

	/**
	 * Takes a struct with the members width and height.
	 */
	public double area(Map rect) {
		return new Variant(rect.get("width")).getDouble() * new Variant(rect.get("height")).getDouble();
	}

	public List range(int n) {
		List list = new ArrayList();
		for (int i = 0; i < n; i++)
			list.add(Integer.valueOf(i));
		return list;
	}

	public boolean both(boolean a, boolean b) {
		return a && b;
	}

	public static void main(String[] args) throws Exception {
		new Calc();
		Server.start(Integer.parseInt(args[0]));
		System.out.println("Serving http://localhost:" + args[0] + "/xmlrpc/Calc");
	}
}
