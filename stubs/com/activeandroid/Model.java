// Stand-in for the ActiveAndroid ORM, which no registry serves: a row of the table its @Table names,
// saved to SQLite through Database.
package com.activeandroid;

import android.content.ContentValues;

import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.List;

public abstract class Model {

	/** The row's Id, null before the first save. */
	Long rowId;

	public Long getId() {
		return rowId;
	}

	/** Inserts the row, or updates it once it has an Id; returns the Id. */
	public Long save() {
		ContentValues values = new ContentValues();
		try {
			for (Field f : Database.columns(getClass()))
				values.putObject(f.getAnnotation(Column.class).name(), Database.value(f.get(this)));
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		String table = Database.table(getClass());
		if (rowId == null)
			rowId = Database.get(getClass()).insert(table, "Id", values);
		else
			Database.get(getClass()).update(table, values, "Id = ?", new String[] { rowId.toString() });
		return rowId;
	}

	/** The rows of type whose column foreignKey holds this row's Id. */
	protected <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
		return new Select().from(type).where(foreignKey + " = ?", this).execute();
	}
}
