/*
 * Splits a Uri's encoded scheme-specific part into a path and a read-only map of query parameters,
 * and parcels itself by writing only the Uri and parsing it again on read.
 */
package app.android;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ParsedUri implements Parcelable {

	public final Uri uri;
	public final String scheme;
	public final String path;
	public final Map queryParams;

	public ParsedUri(Uri uri) {

		this.uri = uri;
		this.scheme = uri.getScheme();
		Map map = new HashMap();
		if (uri.getEncodedSchemeSpecificPart() == null) {
			this.path = null;
		} else {
			// Only the text between the first "?" and any second one is parsed. For
			// "//host/p?a=1&b=x%20y" the path is "//host/p" and the map holds a to "1" and b to "x
			// y".
			String[] split = TextUtils.split(uri.getEncodedSchemeSpecificPart(), "\\?");
			this.path = split.length != 0 ? split[0] : null;
			if (split.length > 1) {
				for (String param : TextUtils.split(split[1], "&")) {
					String[] values = TextUtils.split(param, "=");
					// A parameter without "=" is dropped, and for "a=b=c" only "b" is kept. Keys
					// stay encoded, and a repeated key keeps its last value.
					if (values.length > 1) {
						map.put(values[0], Uri.decode(values[1]));
					}
				}
			}
		}
		this.queryParams = Collections.unmodifiableMap(map);

	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(this.uri, flags);
	}

	public static final Parcelable.Creator<ParsedUri> CREATOR
			= new Parcelable.Creator<ParsedUri>() {
		public ParsedUri createFromParcel(Parcel in) {
			return new ParsedUri(in);
		}

		public ParsedUri[] newArray(int size) {
			return new ParsedUri[size];
		}
	};

	/**
	 * Reads back the Uri written by writeToParcel and parses it again, so the derived fields never
	 * travel in the parcel.
	 */
	public ParsedUri(Parcel in) {
		this((Uri)in.readParcelable(ParsedUri.class.getClassLoader()));
	}

}
