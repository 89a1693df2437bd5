/*
 * Stores measurement units in the units table, with a service that caches every unit and an
 * upper-cased lookup map built from names and comma-separated synonyms. All lookups go through
 * units() or ensureCache, which reload from the database when the cache is empty, and
 * clearUnitsCache forces that reload. importCSV fills the table from a parsed CSV resource inside
 * a transaction. The first imported data row is flagged as the system unit, whose name becomes
 * EACH and whose visibility cannot be toggled.
 */
package com.fentavik.grocery.entities;

import android.text.TextUtils;

import com.taltalio.lib.SimpleCSVParser;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyEntity;
import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.ThisApp;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.SweetField;
import com.renvatro.main.RenvaTro;

import java.util.HashMap;
import java.util.Locale;

public class UnitEntity extends MightyEntity  implements ModelFields.UnitsModelFields, Entity.Sortable, Entity.SyncWithCloud {
	/**
	 * A static list cache shared by all service instances, while each service keeps its own name
	 * mapping.
	 */
	static EntityList<UnitEntity> _units = null;
	
	public UnitEntity(RenvaTro orm) {
		super(orm);
		// base_ratio and increment get float formatting.
		setFieldFormatting("base_ratio", "float");
		setFieldFormatting("increment", "float");
	}

	@Override
	public String getTableName() {
		return "units";
	}


	@Override
	public SweetField fullname() {
		return field("fullname");
	}

	public SweetField baseUnits() {
		return field("base_units");
	}

	public SweetField baseRatio() {
		return field("base_ratio");
	}

	public SweetField isVisible() {
		return field("is_visible");
	}

	public SweetField isSystem() {
		return field("is_system");
	}

	/**
	 * System units keep their visibility unchanged.
	 */
	public void toggleVisibility() {
		if (!isSystem().getBool()) {
			isVisible().toggle();
		}
	}

	@Override
	public String orderBy() {
		return "order_idx, _id";
	}
	@Override
	public String format(String fieldName, String rawValue) {
		final String calc_base_units = "calc_base_units";
		final String calc_base_ratio = "calc_base_ratio";
		final String calc_is_visible_resid = "calc_is_visible_resid";
		final String calc_system_default = "calc_system_default";
		String emptyIcon = "-";
		// These first two branches return only on null. Otherwise they replace rawValue and fall
		// through to super.format. For example, calc_base_ratio with base_ratio 1000 becomes
		// super.format("calc_base_ratio", "1000").
		if (calc_base_units.equalsIgnoreCase(fieldName)) {
			rawValue = baseUnits().get();
			if (baseUnits().isNull()) return emptyIcon;
		}
		if (calc_base_ratio.equalsIgnoreCase(fieldName)) {
			rawValue = baseRatio().get();
			if (baseRatio().isNull()) return emptyIcon;
		}
		if (calc_is_visible_resid.equalsIgnoreCase(fieldName)) {
			return UIHelperMG.getCheckResourceString(isVisible().getBool());
		}
		else
		if (calc_system_default.equalsIgnoreCase(fieldName)) {
			return isSystem().getBool() ? Rx.string(R.string.title_system_default) : "";
		}
		else {
			return super.format(fieldName, rawValue);
		}
	}

	@Override
	public void onBeforeInsert() {
		super.onBeforeInsert();
		ensureFieldValue("name", Rx.string(R.string.title_new_units));
		// Read after defaults are filled, so itemName falls back to the default name.
		String itemName = name().get();
		// For a new unit named "Kg" with no fullname, name becomes "kg" while fullname and
		// synonyms are ensured from "Kg" and "kg".
		if (fullname().isNull())
			name().set(itemName.toLowerCase());
		ensureFieldValue("fullname", itemName);
		ensureFieldValue("synonyms", itemName.toLowerCase());
	}

	
	static public class UnitsService extends MightyORMService {
		/**
		 * Maps each upper-cased name or synonym to the unit's trimmed canonical name.
		 */
		HashMap<String, String> _mapping = new HashMap<String, String>();
		/**
		 * Stays "ea" until units() meets a system unit.
		 */
		String EACH = "ea";
		
		
		public UnitsService(RenvaTro orm) {
			super(orm);
		}


		public Promise<EntityList<UnitEntity>> selectAllVisible() {
			return orm().select(UnitEntity.class).where("is_visible = 1").promise();
		} // end of selectAllVisible function


		public EntityList<UnitEntity> units() {
			// Rebuilds the mapping when the list cache or this instance's mapping is empty;
			// clearing _units alone later rebuilds it, overwriting existing keys.
			if (_units == null || _mapping.isEmpty()) {
				_units = orm().select(UnitEntity.class).get();
				_mapping.clear();
				for(UnitEntity unit: _units) {
					// Every unit needs a non-null name and synonyms value, since both are
					// dereferenced here.
					String name = unit.getName()	;
					name = name.trim();
					String synonyms = unit.getField("synonyms");
					// The name maps to itself, so canonical names also normalize. For example,
					// name "kg" with synonyms "kilo, kilogram" gives KG, KILO and KILOGRAM, all
					// mapping to "kg".
					_mapping.put(name.toUpperCase(), name);
					for (String synonym: synonyms.split(",")) {
						if (synonym != null) {
							synonym = synonym.trim().toUpperCase();
							if (!TextUtils.isEmpty(synonym)) {
								_mapping.put(synonym, name);
							}
						}
					}
					// If several units are flagged as system, the last one read wins.
					if (unit.isSystem().getBool()) {
						EACH = unit.getName();
					}
				}
			}
			return _units;
		} // end of units function

		public void clearUnitsCache() {
			_units = null;
			_mapping.clear();
		}


		public String getEach() {
			ensureCache();
			return EACH;
		}


		protected void ensureCache() {
			// Tests the mapping, not _units; clearUnitsCache empties the mapping, so this reloads
			// after it.
			if (_mapping.size() <= 0) {
				units();
			}
		}

		private HashMap<String, String> mapping() {
			ensureCache();
			return _mapping;
		}


		public boolean isUnits(String word) {
			// Null is never a unit, and the match ignores case.
			return word != null && mapping().containsKey(word.toUpperCase());
		}

		/**
		 * Unknown words, null included, come back unchanged.
		 */
		public String getNormalized(String units) {
			if (isUnits(units)) {
				return mapping().get(units.toUpperCase());
			}
			else {
				return units;
			}
		}

		
		public boolean hasBaseUnits(String units) {
			boolean result = false;
			UnitEntity entity = units().find("name", getNormalized(units));
			if (entity != null) {
				String baseName = entity.getField("base_units");
				result = !TextUtils.isEmpty(baseName);
			}
			return result;
		} // end of hasBaseUnits


		public String getBaseUnits(String normalizedUnits) {
			String result;
			// Unknown units come back as given, and a known unit without base units is its own
			// base.
			UnitEntity entity = units().find("name", getNormalized(normalizedUnits));
			if (entity != null) {
				result = entity.getField("base_units");
				if (TextUtils.isEmpty(result)) result = getNormalized(normalizedUnits);
			}
			else
				result = normalizedUnits;
			
			return result;
		} // end of getBaseUnits


		public float getBaseUnitsRatio(String normalizedUnits) {
			float result = 1;
			UnitEntity entity = units().find("name", getNormalized(normalizedUnits));
			if (entity != null) {
				result = entity.getFieldFloat("base_ratio");
				// The negated test also turns 0, negative values and NaN into 1.
				if (!(result > 0)) result = 1;
			}
			return result;
		} // end of getBaseUnitsRatio


		public float getIncrementFor(String normalizedUnits) {
			float result = 1;
			UnitEntity entity = units().find("name", getNormalized(normalizedUnits));
			if (entity != null) {
				result = entity.getFieldFloat("increment");
				if (!(result > 0)) result = 1;
			}
			return result;
		} // end of getIncrementFor


		public int getMappingSize() {
			return mapping().size();
		} // end of getMappingSize


		public boolean isEach(String normalizedUnits) {
			// Loads the cache if needed, then compares case-insensitively with the system unit's
			// name.
			return getEach().equalsIgnoreCase(normalizedUnits);
		}

		
		public Promise<Boolean> importUnits() {
			// Uses the locale's resource and replaces the whole table.
			return importUnits(getUnitsResId(), false);
		}
		
		/**
		 * imports CSV file from resources into units table
		 */
		public Promise<Boolean> importUnits(final int resourceId, final boolean insertSystemRecordOnly) {
			final SimpleCSVParser parser = new SimpleCSVParser();
			parser.parse(ThisApp.context().getResources(), resourceId);
			return importCSV(parser, insertSystemRecordOnly);
		} // end of importUnits

		/**
		 * generic function which allows import just any CSV file into units table.
		 */
		public Promise<Boolean> importCSV(final SimpleCSVParser parser, final boolean insertSystemRecordOnly) {
			return orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>("Import Units") { @Override public void run() {
				// Starts at -1 so the first CSV line is index 0 for header detection.
				int lineCount = -1;
				
				if (!insertSystemRecordOnly) {
					// A full import deletes every existing unit first; system-only mode keeps them
					// and adds one.
					transaction().deleteAll(UnitEntity.class);
				}
				boolean insertedSystemRecord = false;
				for (String[] line: parser.lines) {
					++lineCount;
					// Rows with fewer than two columns or an empty name or fullname are skipped,
					// but they still advance lineCount.
					if (line.length >= 2 && !TextUtils.isEmpty(line[0])&& !TextUtils.isEmpty(line[1])) {
						String rawName = parser.getColumn(line, 0);
						String rawFullname = parser.getColumn(line, 1);
						String rawSynonyms = parser.getColumn(line, 2);
						String rawBaseunits = parser.getColumn(line, 3);
						String rawBaseratio = parser.getColumn(line, 4);
						String rawincrement = parser.getColumn(line, 5);
						
						// A header is recognized only on the very first line and only when the
						// name reads exactly "Name".
						if (lineCount == 0 && TextUtils.equals(rawName, "Name")) {  // skip header row with column titles 
							continue;
						}
						if (!TextUtils.isEmpty(rawSynonyms)) {
							// For example, "kilo;kilogram" becomes "kilo,kilogram", matching the
							// split(",") in units().
							rawSynonyms = rawSynonyms.replace(";", ","); // replace ';' separators with ','
						}
						
						final String name = rawName;
						final String fullname = rawFullname;
						final String synonyms = rawSynonyms;
						final String baseunits = rawBaseunits;
						final String baseratio = rawBaseratio;
						final String increment = rawincrement;

						// Only the first row actually inserted is flagged as the system unit.
						final boolean isSystem = !insertedSystemRecord;
						final UnitEntity entity = orm().newEntity(UnitEntity.class, new RenvaTro.EntityCreator<UnitEntity>(){
							@Override public void populate(UnitEntity e) {
								e.setField("name", name);
								e.setField("fullname", fullname);
								e.setField("synonyms", synonyms);
								e.setField("base_units", baseunits);
								if (!TextUtils.isEmpty(baseratio)) {
									e.setField("base_ratio", FormatHelper.parseFloat(baseratio));
								}
								if (!TextUtils.isEmpty(increment)) {
									e.setField("increment", FormatHelper.parseFloat(increment));
								}
								e.setField("is_system", isSystem);
							}
						}).get();

						insertedSystemRecord = true;
						MightyLog.dd("debug", "New Units ID = " + entity.getId());
						
						// In system-only mode the loop stops after that first insert.
						if (insertedSystemRecord && insertSystemRecordOnly) {
							break;
						}
					} // of IF
				} // end of for line
				// Observers are notified once, after all inserts.
				orm().notifyDataChange(orm().sampleOf(UnitEntity.class).getUriOfClass());
			}});			
		} // end of importCSV function


		
		/**
		 * Chooses the CSV by the default locale's ISO 639-2 language code. For example, "deu"
		 * selects units_deu and "spa" selects units_esp; any unmapped language gets the English
		 * file.
		 */
		public int getUnitsResId() {
			int idx_default = R.raw.units_eng; 
			HashMap<String, Integer> mapping = new HashMap<String, Integer>();
			mapping.put("deu", R.raw.units_deu);
			mapping.put("fra", R.raw.units_fra);
			mapping.put("ita", R.raw.units_ita);
			mapping.put("pol", R.raw.units_pol);
			mapping.put("por", R.raw.units_por);
			mapping.put("rus", R.raw.units_rus);
			mapping.put("swe", R.raw.units_swe);
			mapping.put("fin", R.raw.units_fin);
			mapping.put("spa", R.raw.units_esp);
				
			int result = idx_default;		
			Locale locale = Locale.getDefault();
			String language = locale.getISO3Language();
			if (mapping.containsKey(language)) {
				result = mapping.get(language);
			}
			return result;
		} // end of getUnitsResId
		
	}

	
	
} // end of UnitEntity class
