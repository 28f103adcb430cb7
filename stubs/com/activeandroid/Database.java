// Stand-in for the ActiveAndroid ORM, which no registry serves: holds the SQLite database, creates a
// table per @Table class on first use and maps rows to and from @Column fields.
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Database {

	private static SQLiteDatabase db;
	private static final Set<Class<?>> created = new HashSet<Class<?>>();

	/** Opens the database and forgets which tables were made, so a new data dir starts fresh. */
	public static synchronized void open(Context context, String name) {
		if (db != null) db.close();
		db = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
		created.clear();
	}

	/** Returns the database once the table of type exists. */
	public static synchronized SQLiteDatabase get(Class<?> type) {
		if (created.add(type)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table(type) + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field f : columns(type))
				sql.append(", ").append(f.getAnnotation(Column.class).name()).append(' ').append(sqlType(f.getType()));
			db.execSQL(sql.append(')').toString());
		}
		return db;
	}

	public static String table(Class<?> type) {
		return type.getAnnotation(Table.class).name();
	}

	/** The @Column fields of type and its superclasses whose type has an SQL form. */
	static List<Field> columns(Class<?> type) {
		List<Field> list = new ArrayList<Field>();
		for (Class<?> k = type; k != Object.class; k = k.getSuperclass())
			for (Field f : k.getDeclaredFields())
				if (f.isAnnotationPresent(Column.class) && sqlType(f.getType()) != null) {
					f.setAccessible(true);
					list.add(f);
				}
		return list;
	}

	private static String sqlType(Class<?> t) {
		if (t == float.class || t == double.class) return "REAL";
		if (t == String.class) return "TEXT";
		if (t.isPrimitive() && t != char.class || Model.class.isAssignableFrom(t)) return "INTEGER";
		return null;
	}

	/** The stored form of a value: a Model's Id, 1 or 0 for a boolean. */
	public static Object value(Object v) {
		if (v instanceof Model) return ((Model) v).getId();
		if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
		return v;
	}

	/** Makes an object of type from the cursor's current row. */
	@SuppressWarnings("unchecked")
	public static <T extends Model> T load(Class<T> type, Cursor c) throws Exception {
		T o = type.getDeclaredConstructor().newInstance();
		o.rowId = c.getLong(c.getColumnIndex("Id"));
		for (Field f : columns(type)) {
			int i = c.getColumnIndex(f.getAnnotation(Column.class).name());
			Class<?> t = f.getType();
			if (c.isNull(i)) {
				if (!t.isPrimitive()) f.set(o, null);
			} else if (t == int.class) f.setInt(o, c.getInt(i));
			else if (t == long.class) f.setLong(o, c.getLong(i));
			else if (t == short.class) f.setShort(o, c.getShort(i));
			else if (t == byte.class) f.setByte(o, (byte) c.getInt(i));
			else if (t == boolean.class) f.setBoolean(o, c.getInt(i) != 0);
			else if (t == float.class) f.setFloat(o, c.getFloat(i));
			else if (t == double.class) f.setDouble(o, c.getDouble(i));
			else if (t == String.class) f.set(o, c.getString(i));
			else f.set(o, new Select().from((Class<? extends Model>) t).where("Id = ?", c.getLong(i)).executeSingle());
		}
		return o;
	}
}
