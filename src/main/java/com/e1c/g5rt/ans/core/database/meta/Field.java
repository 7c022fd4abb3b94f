/*
 * Describes one column of a Table. Its JSON attributes come from deserialization, while name and
 * owner are ignored by Jackson and set afterwards from the enclosing fields map key and table,
 * either by the full constructor or by fillNotJsonFields.
 */
package com.e1c.g5rt.ans.core.database.meta;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

@DisableProguard
public final class Field {
	@JsonIgnore
	public String name;
	@JsonInclude(Include.NON_NULL)
	public StrongFlag strong;
	public String synonym;
	public String role;
	@JsonIgnore
	public Table owner;
	public String type;
	@JsonInclude(Include.NON_NULL)
	public String extension;
	@JsonInclude(Include.NON_NULL)
	public String value;
	@JsonInclude(Include.NON_NULL)
	public String remains;
	/**
	 * Defaults to true and, unlike the nullable strings, is always written to JSON.
	 */
	public boolean replaceGuid = true;

	public Field() {

	}

	public Field(Table owner, String name, String synonym, String type, String role, StrongFlag strong, String extension,
			String value) {
		this.owner = owner;
		this.name = name;
		this.synonym = synonym;
		this.type = type;
		this.role = role;
		this.strong = strong;
		this.extension = extension;
		this.value = value;
	}

	/**
	 * Table.fillNotJsonFields and Source.joinTables call this with the fields map key as the name,
	 * so after those calls name matches that key.
	 */
	public void fillNotJsonFields(Table owner, String name) {
		this.owner = owner;
		this.name = name;
	}

	public String name() {
		return name;
	}

	public String synonym() {
		return synonym;
	}

	public String type() {
		return type;
	}

	public String role() {
		return role;
	}

	public StrongFlag strong() {
		return strong;
	}

	public String extension() {
		return extension;
	}

	public String value() {
		return value;
	}

	@Override
	public String toString() {
		// Example: owner table Docs, name Sum and type number give "F>Docs>Sum>number>"; with no
		// owner the middle part reads "owner null".
		return "F>" + (owner != null ? owner.name() : "owner null") + ">" + name + ">" + type + ">";
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Field) {
			final Field field = (Field) obj;
			// Needs the same name and an equal owner Table, which in turn compares table name and
			// Source name.
			return field.name.equals(name) && field.owner.equals(owner);
		}
		return false;
	}
}
