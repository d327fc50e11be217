package app.delegate;

import g4.a0_2;
import g4.y_2;

/**
 * Every overridden call goes straight to the wrapped instance. Only toString differs. The methods
 * are final, so subclasses cannot change the forwarding.
 */
public class ForwardingWrapper extends g4.h_2 {

	private g4.h_2 delegate;
	private String name;

	public ForwardingWrapper(String name, g4.h_2 delegate) {
		this.name = name;
		this.delegate = delegate;
	}

	public final int a(int i) {
		return delegate.a(i);
	}

	public final void b() {
		delegate.b();
	}

	public final boolean c(y_2 input) {
		return delegate.c(input);
	}

	public final int d(y_2 input) throws a0_2, g4.p_2 {
		return delegate.d(input);
	}

	public final double e(y_2 input) {
		return delegate.e(input);
	}

	public final String f(y_2 input) {
		return delegate.f(input);
	}

	public final boolean g() {
		return delegate.g();
	}

	public final boolean h() {
		return delegate.h();
	}

	public final boolean i() {
		return delegate.i();
	}

	public final boolean j() {
		return delegate.j();
	}

	public final boolean k() {
		return delegate.k();
	}

	public final void l() {
		delegate.l();
	}

	public final void m() {
		delegate.m();
	}

	public final boolean n() {
		return delegate.n();
	}

	public final void o(y_2 input) {
		delegate.o(input);
	}

	public final void p(int i) {
		delegate.p(i);
	}

	public final void q(int i) {
		delegate.q(i);
	}

	@Override
	public final String toString() {
		// Identifies the wrapper by its own name, not the delegate's. For example, name "main"
		// gives "$main".
		return "$" + this.name;
	}

}
