/*
 * Keeps an ordered history of push device tokens as a JSON array string in a private
 * SharedPreferences file named after the class. addToken and setSingleToken write through
 * saveTokens, while getTokensExcluding and isEmptyTokenList produce and test the string that
 * RequestHelper sends as a header. Reads go through loadTokens and toList, which turn a missing,
 * unparsable or partly unreadable entry into an empty list, so callers never see a parse error.
 */
package app.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class DeviceTokenHistory
{
	/**
	 * Appends the token unless it equals the newest entry, so only consecutive repeats are
	 * dropped: with [A, B], adding B changes nothing, while adding A stores [A, B, A]. A null
	 * token is ignored.
	 */
	public static void addToken(Context activity, String token)
	{
		if (token == null)
		{
			return;
		}

		ArrayList tokenList = loadTokens(activity);
		JSONArray json;
		if (tokenList.isEmpty())
		{
			ArrayList newList = new ArrayList(1);
			newList.add(token);
			json = new JSONArray(newList);
		}
		else
		{
			String lastToken = (String) tokenList.get(tokenList.size() - 1);
			if (lastToken != null && lastToken.equals(token))
			{
				return;
			}

			tokenList.add(token);
			json = new JSONArray(tokenList);
		}

		saveTokens(activity, json);
	}

	/**
	 * Copies the string form of each element; if reading any index fails, the whole result is
	 * replaced by an empty list rather than a partial history.
	 */
	private static ArrayList toList(JSONArray jsonArray)
	{
		if (jsonArray == null)
		{
			return new ArrayList(1);
		}
		else
		{
			int len = jsonArray.length();
			ArrayList result = new ArrayList(len);
			int i = 0;

			while (true)
			{
				if (i >= len)
				{
					break;
				}

				try
				{
					result.add(jsonArray.get(i).toString());
					++i;
				}
				catch (JSONException e)
				{
					Log.e(DeviceTokenHistory.class.getSimpleName(),
							"Failed to read from JSONArray at index \'" + i + "\' with Exception: " + e.toString()
					);
					result = new ArrayList(1);
					break;
				}
			}

			return result;
		}
	}

	// exclude last token if it is the given one
	public static String getTokensExcluding(Context activity, String excludedToken)
	{
		ArrayList tokenList = loadTokens(activity);
		if (tokenList.isEmpty())
		{
			return (new JSONArray(new ArrayList(1))).toString();
		}
		else
		{
			// Only the newest token is removed, and only when both strings are non-empty and
			// equal: [A, B] excluding B gives ["A"], [B] excluding B gives "[]", and [A, B]
			// excluding A is returned unchanged.
			String lastToken = (String) tokenList.get(tokenList.size() - 1);
			if (!TextUtils.isEmpty(excludedToken) && !TextUtils.isEmpty(lastToken) && lastToken.equals(excludedToken))
			{
				if (tokenList.size() == 1)
				{
					return (new JSONArray(new ArrayList(1))).toString();
				}

				tokenList.remove(tokenList.size() - 1);
			}

			return (new JSONArray(tokenList)).toString();
		}
	}

	/**
	 * Null, empty or unparsable input counts as empty; otherwise the result is whether the parsed
	 * array has no elements, so "[]" is empty and ["A"] is not.
	 */
	public static Boolean isEmptyTokenList(String string)
	{
		if (TextUtils.isEmpty(string))
		{
			return Boolean.TRUE;
		}
		else
		{
			Boolean isEmpty = Boolean.TRUE;
			try
			{
				JSONArray jsonArray = new JSONArray(string);
				if (jsonArray.length() == 0)
				{
					isEmpty = Boolean.TRUE;
				}
				else
				{
					isEmpty = Boolean.FALSE;
				}
			}
			catch (JSONException e)
			{
				Log.e(DeviceTokenHistory.class.getSimpleName(),
						"Failed to read JSONArray from String \'" + string + "\' with Exception: " + e.toString()
				);
			}

			return isEmpty;
		}
	}

	private static SharedPreferences getPrefs(Context activity)
	{
		return activity.getSharedPreferences(DeviceTokenHistory.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	private static ArrayList loadTokens(Context activity)
	{
		SharedPreferences prefs = getPrefs(activity);
		// A missing key yields an empty list, and malformed JSON is logged and also yields an
		// empty list.
		String json = prefs.getString("evlevio-former-device-tokens", null);
		if (json == null)
		{
			return new ArrayList(1);
		}
		else
		{
			JSONArray jsonArray;
			try
			{
				jsonArray = new JSONArray(json);
			}
			catch (JSONException e)
			{
				Log.e(DeviceTokenHistory.class.getSimpleName(),
						"Failed to read JSONArray from String \'" + json + "\' with Exception: " + e.toString()
				);
				return new ArrayList(1);
			}

			return toList(jsonArray);
		}
	}

	/**
	 * Replaces the whole history with just this token; a null token removes the stored key
	 * entirely.
	 */
	public static void setSingleToken(Context activity, String token)
	{
		JSONArray json;
		if (token == null)
		{
			json = null;
		}
		else
		{
			ArrayList tokenList = new ArrayList(1);
			tokenList.add(token);
			json = new JSONArray(tokenList);
		}

		saveTokens(activity, json);
	}

	private static void saveTokens(Context activity, JSONArray tokens)
	{
		SharedPreferences.Editor editor = getPrefs(activity).edit();
		if (tokens != null)
		{
			editor.putString("evlevio-former-device-tokens", tokens.toString());
		}
		else
		{
			editor.remove("evlevio-former-device-tokens");
		}

		// commit() writes synchronously before returning, unlike apply().
		editor.commit();
	}
}
