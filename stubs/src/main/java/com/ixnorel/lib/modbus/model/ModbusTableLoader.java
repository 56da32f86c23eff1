// Stand-in for the maker's library class (not available): a Modbus register table loaded from a
// CSV resource, one field a line:
// name;register;kind;bit;scale;unit;invalid raw value;labels separated by '|'
package com.ixnorel.lib.modbus.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ModbusTableLoader {
	private final List<ModbusField> mFields = new ArrayList<ModbusField>();

	public ModbusTableLoader(InputStream csv) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(csv, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.isBlank() || line.startsWith("#")) {
					continue;
				}
				String[] c = line.split(";", -1);
				mFields.add(new ModbusField(c[0], Integer.parseInt(c[1]), ModbusField.Kind.valueOf(c[2]),
						c[3].isEmpty() ? 0 : Integer.parseInt(c[3]), c[4].isEmpty() ? 1 : Double.parseDouble(c[4]),
						c[5], c[6].isEmpty() ? null : Long.valueOf(c[6]), c[7].split("\\|")));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public List<ModbusField> getFields() {
		return mFields;
	}

	/** The field of that name, or null when the table has none. */
	public ModbusField getFieldFromName(String name) {
		for (ModbusField field : mFields) {
			if (field.getName().equals(name)) {
				return field;
			}
		}
		return null;
	}
}
