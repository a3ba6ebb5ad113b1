/*
 * Loads command definitions from an XML resource into a static, insertion-ordered map of group
 * name to command list, then copies the group names into names in the same order. A "自定义" group
 * with an empty list is inserted first. The XML is read only when
 * McInstallInfoUtil.isNewerThan1104() returns true; otherwise that group is the only one. Each
 * "items" start tag opens a new group, and each following "item" tag adds a CommandEntity to the
 * group opened last.
 */
package com.duowan.groundhog.mctools.mcfloat;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.duowan.groundhog.mctools.R;
import com.selbezo.model.entity.command.CommandEntity;
import com.selbezo.pesdk.util.McInstallInfoUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandRepository {
	public static String[] names;
	public static Map<String, List<CommandEntity>> commandGroups = new LinkedHashMap<String, List<CommandEntity>>();

	public static void loadCommands(Context ctx) {
		// Because the first step below inserts an entry, the map is non-empty after any attempt,
		// even a failed one, so later calls return here.
		if (!commandGroups.isEmpty())
			return;
		commandGroups.put("自定义", new ArrayList<CommandEntity>());
		XmlResourceParser xmlResourceParser = null;
		try {

			if (McInstallInfoUtil.isNewerThan1104()) {
				xmlResourceParser = ctx.getResources().getXml(R.xml.command_110);
			}

			if (xmlResourceParser != null) {
				List<CommandEntity> list = null;

				while (xmlResourceParser.next() != XmlResourceParser.END_DOCUMENT) {
					String tagName = xmlResourceParser.getName();
					if (xmlResourceParser.getEventType() == XmlResourceParser.START_TAG && tagName != null
							&& tagName.equals("items")) {
						String name = xmlResourceParser.getAttributeValue(null, "name");
						list = new ArrayList<CommandEntity>();
						// A repeated group name replaces the earlier list but keeps the key's
						// original position in the LinkedHashMap.
						commandGroups.put(name, list);
						continue;
					} else if (xmlResourceParser.getEventType() == XmlResourceParser.START_TAG && tagName != null
							&& tagName.equals("item")) {
						String name = xmlResourceParser.getAttributeValue(null, "name");
						String desc = xmlResourceParser.getAttributeValue(null, "desc");
						String commend = xmlResourceParser.getAttributeValue(null, "commend");
						String type = xmlResourceParser.getAttributeValue(null, "type");
						String defalutValue = xmlResourceParser.getAttributeValue(null, "defalutValue");

						// An "item" tag must follow an "items" tag; otherwise list is null and the
						// resulting exception ends parsing in the catch block.
						list.add(new CommandEntity(name, commend, desc, type, "", defalutValue));

					}
				}

			}

			Set<String> keySet = commandGroups.keySet();
			names = new String[commandGroups.size()];
			// Fills the presized array in the map's key order.
			names = keySet.toArray(names);

		} catch (Exception e) {
			// If parsing throws, the names assignment above is skipped and names keeps its prior
			// value.
			e.printStackTrace();
		} finally {

			// Releases the parser whether parsing finished or failed.
			if (xmlResourceParser != null)
				xmlResourceParser.close();
		}

	}
}
