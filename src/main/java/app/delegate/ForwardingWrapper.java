/*
 * Wraps a VTD-XML expression under a name. Every method the class declares, apart from toString,
 * passes straight to the delegate. toString prints the name with a "$" prefix, the way an XPath
 * variable reference is written.
 */
package app.delegate;

import com.ximpleware.VTDNav;
import com.ximpleware.XPathEvalException;

public class ForwardingWrapper extends com.ximpleware.Expr {

	/**
	 * Must be non-null, since each forwarding call dereferences it.
	 */
	private com.ximpleware.Expr delegate;
	private String name;

	public ForwardingWrapper(String name, com.ximpleware.Expr delegate) {
		this.name = name;
		this.delegate = delegate;
	}

	/**
	 * The forwarding methods are final so that a subclass cannot change evaluation; results,
	 * caching and context state all live in the delegate.
	 */
	public final int adjust(int i) {
		return delegate.adjust(i);
	}

	public final void clearCache() {
		delegate.clearCache();
	}

	public final boolean evalBoolean(VTDNav input) {
		return delegate.evalBoolean(input);
	}

	public final int evalNodeSet(VTDNav input) throws XPathEvalException, com.ximpleware.NavException {
		return delegate.evalNodeSet(input);
	}

	public final double evalNumber(VTDNav input) {
		return delegate.evalNumber(input);
	}

	public final String evalString(VTDNav input) {
		return delegate.evalString(input);
	}

	public final boolean isBoolean() {
		return delegate.isBoolean();
	}

	public final boolean isFinal() {
		return delegate.isFinal();
	}

	public final boolean isNodeSet() {
		return delegate.isNodeSet();
	}

	public final boolean isNumerical() {
		return delegate.isNumerical();
	}

	public final boolean isString() {
		return delegate.isString();
	}

	public final void markCacheable() {
		delegate.markCacheable();
	}

	public final void markCacheable2() {
		delegate.markCacheable2();
	}

	public final boolean requireContextSize() {
		return delegate.requireContextSize();
	}

	public final void reset(VTDNav input) {
		delegate.reset(input);
	}

	public final void setContextSize(int i) {
		delegate.setContextSize(i);
	}

	public final void setPosition(int i) {
		delegate.setPosition(i);
	}

	/**
	 * For the name "price" this returns "$price" and hides the delegate's own text.
	 */
	@Override
	public final String toString() {
		return "$" + this.name;
	}

}
