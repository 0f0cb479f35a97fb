/*
 * Helper maps the JSON "type" string to a builder, whose getItemClass names the class that Helper
 * then constructs by reflection. A detailed item needs a builder for its type and a constructor
 * taking (source, parentId, json, location). An overview falls back to GenericBuilder.Overview and
 * takes (source, parentId, json). Both tables are filled once in the static block and only read
 * afterwards.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.types.Item;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Tells the class that the items of one kind are built into from the content server's JSON. */
public interface Builder<T extends Item> {
	Class<? extends T> getItemClass();

	/** Builds an item with the builder of the type that its JSON names under "type". */
	final class Helper {
		private static final Map<String, Builder<?>> DETAILED = new HashMap<>(), OVERVIEW = new HashMap<>();

		static {
			DETAILED.put("sheet", SheetBuilder.DETAILED);
			DETAILED.put("route", RouteBuilder.DETAILED);
			DETAILED.put("listing", ListingBuilder.DETAILED);
			DETAILED.put("sidemenu", SideMenuBuilder.DETAILED);
			DETAILED.put("zones", ZonesBuilder.DETAILED);
			OVERVIEW.put("sheet", SheetBuilder.OVERVIEW);
			OVERVIEW.put("route", RouteBuilder.OVERVIEW);
			OVERVIEW.put("zones", ZonesBuilder.OVERVIEW);
			OVERVIEW.put("zone", ZoneBuilder.OVERVIEW);
			// Each KindBuilder constant is also an overview builder, keyed by its lower-cased
			// name; put replaces any earlier entry with the same key.
			for(KindBuilder kind : KindBuilder.values())
				OVERVIEW.put(kind.name().toLowerCase(), kind);
		}

		private Helper() {}

		@SuppressWarnings("unchecked")
		public static <T extends Item.Detailed> T buildDetailed(String source, String parentId, JSONObject json,
				Location location) {
			// An absent or unknown type finds no builder and fails below, instead of falling back
			// to a default class.
			Builder<?> builder = DETAILED.get(json.optString("type"));
			if(builder == null)
				throw new IllegalArgumentException("No detailed item of type \"" + json.optString("type") + "\"");
			return (T) create(builder.getItemClass(), new Class<?>[]{String.class, String.class, JSONObject.class,
					Location.class}, source, parentId, json, location);
		}

		/** An item of a type without a builder of its own is a GenericBuilder.Overview. */
		public static Item.Overview buildOverview(String source, String parentId, JSONObject json) {
			Builder<?> builder = OVERVIEW.get(json.optString("type"));
			Class<?> type = builder == null ? GenericBuilder.Overview.class : builder.getItemClass();
			return (Item.Overview) create(type, new Class<?>[]{String.class, String.class, JSONObject.class}, source,
					parentId, json);
		}

		private static Object create(Class<?> type, Class<?>[] parameters, Object... arguments) {
			try {
				// Parameter types must match the declared constructor exactly. An exception thrown
				// inside the constructor becomes IllegalArgumentException with that cause, while a
				// missing or inaccessible constructor becomes IllegalStateException.
				return type.getDeclaredConstructor(parameters).newInstance(arguments);
			} catch(InvocationTargetException e) {
				throw new IllegalArgumentException("Cannot build " + type.getName(), e.getCause());
			} catch(ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
