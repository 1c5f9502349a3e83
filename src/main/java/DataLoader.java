/*
 * Background loader that, depending on Game.mode, requests text pages and item bytes and hands
 * them to Storage. Each request fetches through Game.client.decode on platform 1 and through
 * Storage.fetchBytes on other platforms. A response passing Game.client.check is saved to a
 * numbered slot (6 to 9), and loadPages then fetches the item bytes listed in pageRows. A failed
 * check saves an empty string to that slot instead. The static arrays serverIds, itemIds and
 * pageRows must be filled before run, and reset nulls them. Every exit, including an exception,
 * sets Game.loaded, clears Storage.busy and calls Game.setState(1).
 */
import java.util.Vector;

public final class DataLoader implements Runnable
{
	private byte[]			  pageOneData			   = null;
	private byte[]			  pageTwoData			   = null;
	private String			  primaryText;
	private String			  secondaryText;
	private String			  tertiaryText;
	private String			  initialText;
	private String			  finalText;
	private String			  latestText;
	/**
	 * Index 0 is sent as the "ca" value in every request, and index 6 is parsed as the number of
	 * pageRows entries that loadPages walks.
	 */
	public static String[]	  serverIds				   = new String[8];
	public static String[]	  itemIds;
	/**
	 * Element 0 of each entry is a Vector of strings: [0] is the row type ("1" or "2"), [2] is the
	 * "ii" id and [3] is the "ai" id, or "-1" for none.
	 */
	public static Vector[]	  pageRows;
	public static String[]	  labels;
	private Vector			  pendingPages;
	private byte[]			  extraData				   = null;
	public static int		  fetchMode;
	public static int		  retryCount;

	@Override
	public final void run()
	{
		try
		{
			// Mode 1 takes one of two paths. When the data is cached or a retry is not allowed, it
			// refreshes only the pair of pages keyed by Storage.defaults[0]. Otherwise it also
			// fetches the initial page and the item list, and keys the pair by serverIds[0].
			if (Game.mode == 1)
			{
				if (Game.cached || !Game.retryAllowed)
				{
					// An "oi" of "-1" fills slot 8 and loadPages mode 2, and "0" fills slot 7 and
					// mode 1. The same pairing recurs in the other branch.
					String[] params1 = buildParams(Storage.defaults[0], "-1");
					byte[] bytes1 = ( Game.platform == 1 ) ? Game.client.decode(Game.buildUrl(Storage.encryptedBase + Game.pageName, params1, false), "") : Storage.fetchBytes(Game.buildUrl(Storage.plainBase + Game.pageName, params1, false), "");
					primaryText = "";
					if (bytes1 != null)
						primaryText = new String(bytes1, "UTF-8");
					if (Game.client.check(primaryText, false, true))
					{
						// Inside this branch (cached or retry not allowed) the condition can never
						// hold, so the flag passed is always true here.
						Storage.saveText(Game.secure && !Game.cached && Game.retryAllowed ? false : true, primaryText, 8);
						loadPages(2, (Game.secure && !Game.cached && Game.retryAllowed ? false : true));
					} else
					{
						// A failed check writes an empty string to slot 8 in place of the response
						// text.
						Storage.saveText(Game.secure && !Game.cached && Game.retryAllowed ? false : true, "", 8);
					}
					String[] params = buildParams(Storage.defaults[0], "0");
					byte[] bytes = ( Game.platform == 1 ) ? Game.client.decode(Game.buildUrl(Storage.encryptedBase + Game.pageName, params, false), "") : Storage.fetchBytes(Game.buildUrl(Storage.plainBase + Game.pageName, params, false), "");
					secondaryText = "";
					if (bytes != null)
						secondaryText = new String(bytes, "UTF-8");
					if (Game.client.check(secondaryText, false, true))
					{
						Storage.saveText(Game.secure && !Game.cached && Game.retryAllowed ? false : true, secondaryText, 7);
						loadPages(1, (Game.secure && !Game.cached && Game.retryAllowed ? false : true));
					} else
					{
						Storage.saveText(Game.secure && !Game.cached && Game.retryAllowed ? false : true, "", 7);
					}
				} else
				{
					// The "0","0" request is the only one checked with true as the second
					// argument, and it fills slot 6 and loadPages mode 0.
					String[] params = buildParams("0", "0");
					byte[] bytes = ( Game.platform == 1 ) ? Game.client.decode(Game.buildUrl(Storage.encryptedBase + Game.pageName, params, false), "") : Storage.fetchBytes(Game.buildUrl(Storage.plainBase + Game.pageName, params, false), "");
					initialText = "";
					if (bytes != null)
						initialText = new String(bytes, "UTF-8");
					if (Game.client.check(initialText, true, true))
					{
						Storage.saveText(Game.secure && !Game.cached && Game.retryAllowed ? false : true, initialText, 6);
						loadPages(0, (Game.secure && !Game.cached && Game.retryAllowed ? false : true));
					} else
					{
						Storage.saveText(Game.secure && !Game.cached && Game.retryAllowed ? false : true, "", 6);
					}
					Vector vector = new Vector();
					// One item request per itemIds entry. insertElementAt at index i keeps the
					// results in itemIds order, and a null response is stored as a null element.
					for (int i = 0; i < itemIds.length; i++)
					{
						String[] p = { "cn", Game.clientName, "ca", serverIds[0], "in", itemIds[i], "w", Game.screenWidth, "h", Game.screenHeight };
						vector.insertElementAt(( Game.platform == 1 ) ? Game.client.decode(Game.buildUrl(Storage.encryptedBase + Game.itemName, p, false), "") : Storage.fetchBytes(Game.buildUrl(Storage.plainBase + Game.itemName, p, false), ""), i);
					}
					// An empty itemIds saves nothing. This flag leaves out the retryAllowed term
					// used by the text slots.
					if (itemIds.length != 0)
						Storage.saveList(vector, Game.secure && !Game.cached ? false : true);
					String[] params2 = buildParams(serverIds[0], "-1");
					byte[] bytes2 = ( Game.platform == 1 ) ? Game.client.decode(Game.buildUrl(Storage.encryptedBase + Game.pageName, params2, false), "") : Storage.fetchBytes(Game.buildUrl(Storage.plainBase + Game.pageName, params2, false), "");
					latestText = "";
					if (bytes2 != null)
						latestText = new String(bytes2, "UTF-8");
					if (Game.client.check(latestText, false, true))
					{
						Storage.saveText(Game.secure && !Game.cached && Game.retryAllowed ? false : true, latestText, 8);
						loadPages(2, (Game.secure && !Game.cached && Game.retryAllowed ? false : true));
					} else
					{
						Storage.saveText(Game.secure && !Game.cached && Game.retryAllowed ? false : true, "", 8);
					}
					String[] params3 = buildParams(serverIds[0], "0");
					byte[] bytes3 = ( Game.platform == 1 ) ? Game.client.decode(Game.buildUrl(Storage.encryptedBase + Game.pageName, params3, false), "") : Storage.fetchBytes(Game.buildUrl(Storage.plainBase + Game.pageName, params3, false), "");
					finalText = "";
					if (bytes3 != null)
						finalText = new String(bytes3, "UTF-8");
					if (Game.client.check(finalText, false, true))
					{
						Storage.saveText(Game.secure && !Game.cached && Game.retryAllowed ? false : true, finalText, 7);
						loadPages(1, (Game.secure && !Game.cached && Game.retryAllowed ? false : true));
					} else
					{
						Storage.saveText(Game.secure && !Game.cached && Game.retryAllowed ? false : true, "", 7);
					}
				}
			} else if (Game.mode == 3)
			{
				// Mode 3 makes a single request keyed by both Storage.defaults values into slot 9
				// and passes Game.secure as the flag. Any other mode fetches nothing and goes
				// straight to the finishing steps.
				String[] params = buildParams(Storage.defaults[0], Storage.defaults[1]);
				byte[] bytes = ( Game.platform == 1 ) ? Game.client.decode(Game.buildUrl(Storage.encryptedBase + Game.pageName, params, false), "") : Storage.fetchBytes(Game.buildUrl(Storage.plainBase + Game.pageName, params, false), "");
				tertiaryText = "";
				if (bytes != null)
					tertiaryText = new String(bytes, "UTF-8");
				if (Game.client.check(tertiaryText, false, true))
				{
					Storage.saveText(Game.secure, tertiaryText, 9);
					loadPages(3, Game.secure);
				} else
				{
					Storage.saveText(Game.secure, "", 9);
				}
			}
			Game.loaded = true;
			// Storage.flush runs for at most two mode-1 loads: loadAttempts goes 0 to 1, then 1 to
			// 2, and from then on the condition fails.
			if (Game.mode == 1 && Game.loadAttempts < 2)
			{
				Game.loadAttempts++;
				Storage.flush();
			}
			Storage.busy = false;
			Game.setState(1);
		} catch (Exception exception1)
		{
			Game.loaded = true;
			Storage.busy = false;
			Game.setState(1);
		}
	}

	/**
	 * Until the arrays are assigned again, a later run throws on serverIds or itemIds, which its
	 * catch turns into an immediate finish.
	 */
	public static void reset()
	{
		itemIds = null;
		labels = null;
		serverIds = null;
		pageRows = null;
	}

	/**
	 * Flat array of alternating keys and values, 8 pairs in all. Only the server id and the "oi"
	 * value vary between calls.
	 */
	private static String[] buildParams(String serverId, String param2)
	{
		return new String[] { "cn", Game.clientName, "s", Storage.headers[0], "ca", serverId, "oi", param2, "v", "1896", "w", Game.screenWidth, "h", Game.screenHeight, "ci", Game.clientId };
	}

	/**
	 * Rows of type 1 and 2 fetch a main item ("ii") and an optional extra ("ai") and store
	 * whatever arrived. Type 1 skips the row when its "ii" is "-1", while type 2 always fetches
	 * it. Other types are ignored.
	 */
	private void loadPages(int mode, boolean secure)
	{
		// A non-numeric serverIds[6] throws NumberFormatException, and a count above
		// pageRows.length throws an index exception. Both propagate to run's catch.
		int count = Integer.parseInt(serverIds[6]);
		for (int i = 0; i < count; i++)
		{
			// extraData is a field, so it is cleared for each row; otherwise a row without an "ai"
			// id would save the previous row's extra bytes.
			extraData = null;
			Vector pageData = (Vector) pageRows[i].elementAt(0);
			switch (Integer.valueOf((String) pageData.elementAt(0)).intValue())
			{
			case 1:
				if (!pageData.elementAt(2).equals("-1"))
				{
					String[] params2 = { "cn", Game.clientName, "ca", serverIds[0], "ii", (String) pageData.elementAt(2), "w", Game.screenWidth, "h", Game.screenHeight };
					pageOneData = ( Game.platform == 1 ) ? Game.client.decode(Game.buildUrl(Storage.encryptedBase + Game.itemName, params2, false), "") : Storage.fetchBytes(Game.buildUrl(Storage.plainBase + Game.itemName, params2, false), "");
					if (!pageData.elementAt(3).equals("-1"))
					{
						String[] params3 = { "cn", Game.clientName, "ca", serverIds[0], "ai", (String) pageData.elementAt(3), "w", Game.screenWidth, "h", Game.screenHeight };
						extraData = ( Game.platform == 1 ) ? Game.client.decode(Game.buildUrl(Storage.encryptedBase + Game.itemName, params3, false), "") : Storage.fetchBytes(Game.buildUrl(Storage.plainBase + Game.itemName, params3, false), "");
					}
					// Saves only if at least one fetch returned bytes. The vector holds the main
					// bytes first, then the extra, so it has one or two elements.
					if (pageOneData != null || extraData != null)
					{
						pendingPages = new Vector();
						if (pageOneData != null)
							pendingPages.addElement(pageOneData);
						if (extraData != null)
							pendingPages.addElement(extraData);
						// The third argument is true only for row 0, marking the first saved entry
						// for this mode.
						if (i == 0)
						{
							Storage.saveSlot(secure, mode, true, pendingPages);
						} else
						{
							Storage.saveSlot(secure, mode, false, pendingPages);
						}
					}
				}
				break;
			case 2:
			{
				// Unlike type 1, type 2 sends its "ii" id even when it is "-1".
				String[] params2 = { "cn", Game.clientName, "ca", serverIds[0], "ii", (String) pageData.elementAt(2), "w", Game.screenWidth, "h", Game.screenHeight };
				pageTwoData = ( Game.platform == 1 ) ? Game.client.decode(Game.buildUrl(Storage.encryptedBase + Game.itemName, params2, false), "") : Storage.fetchBytes(Game.buildUrl(Storage.plainBase + Game.itemName, params2, false), "");
				if (!pageData.elementAt(3).equals("-1"))
				{
					String[] params3 = { "cn", Game.clientName, "ca", serverIds[0], "ai", (String) pageData.elementAt(3), "w", Game.screenWidth, "h", Game.screenHeight };
					extraData = ( Game.platform == 1 ) ? Game.client.decode(Game.buildUrl(Storage.encryptedBase + Game.itemName, params3, false), "") : Storage.fetchBytes(Game.buildUrl(Storage.plainBase + Game.itemName, params3, false), "");
				}
				if (pageTwoData != null || extraData != null)
				{
					pendingPages = new Vector();
					if (pageTwoData != null)
						pendingPages.addElement(pageTwoData);
					if (extraData != null)
						pendingPages.addElement(extraData);
					if (i == 0)
					{
						Storage.saveSlot(secure, mode, true, pendingPages);
					} else
					{
						Storage.saveSlot(secure, mode, false, pendingPages);
					}
				}
				break;
			}
			default:
				break;
			}
		}
	}
}
