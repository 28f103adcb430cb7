// Stand-in for the ActiveAndroid ORM, which no registry serves: builds
// "SELECT a.* FROM Asset a JOIN Template t ON ... WHERE ..." and loads the rows as Model objects.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Database;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public class Select {

	private Class<? extends Model> type;
	private String alias;
	private boolean joined;
	private final StringBuilder sql = new StringBuilder(" FROM ");
	private final List<String> args = new ArrayList<String>();

	public Select from(Class<? extends Model> type) {
		this.type = type;
		alias = Database.table(type);
		sql.append(alias);
		return this;
	}

	/** Names the table of the last from or join. */
	public Select as(String alias) {
		if (!joined) this.alias = alias;
		sql.append(' ').append(alias);
		return this;
	}

	public Select join(Class<? extends Model> type) {
		Database.get(type);
		joined = true;
		sql.append(" JOIN ").append(Database.table(type));
		return this;
	}

	public Select on(String on) {
		sql.append(" ON ").append(on);
		return this;
	}

	/** Each ? takes the next arg as text; a null arg (or an unsaved Model) becomes NULL. */
	public Select where(String where, Object... values) {
		sql.append(" WHERE ");
		int n = 0;
		for (char c : where.toCharArray()) {
			if (c == '?') {
				Object v = Database.value(values[n++]);
				if (v == null) {
					sql.append("NULL");
					continue;
				}
				args.add(v.toString());
			}
			sql.append(c);
		}
		return this;
	}

	@SuppressWarnings("unchecked")
	public <T extends Model> List<T> execute() {
		List<T> list = new ArrayList<T>();
		Cursor c = Database.get(type).rawQuery("SELECT " + alias + ".*" + sql, args.toArray(new String[0]));
		try {
			while (c.moveToNext())
				list.add((T) Database.load(type, c));
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			c.close();
		}
		return list;
	}

	public <T extends Model> T executeSingle() {
		List<T> list = execute();
		return list.isEmpty() ? null : list.get(0);
	}
}
