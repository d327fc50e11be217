package app.records;

/** The base of record-like value classes: each defines equality, hash and text from its fields. */
public abstract class RecordBase {
	@Override
	public abstract boolean equals(Object object);

	@Override
	public abstract int hashCode();

	@Override
	public abstract String toString();
}
