/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.renderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Names of the kinds of objects, as shown to the user. */
public class RendererService {

	public static String getName(Class<?> objectClass) {
		return objectClass == null ? "null" : objectClass.getSimpleName();
	}

	private static final Map<Class<?>, List<Renderer>> RENDERERS = new LinkedHashMap<>();

	/** Registers a renderer for the objects of the class and its subclasses, once for each renderer class. */
	public static synchronized void registerRenderer(Class<?> objectClass, Renderer renderer) {
		List<Renderer> renderers = RENDERERS.computeIfAbsent(objectClass, c -> new ArrayList<>());
		if (renderers.stream().noneMatch(r -> r.getClass() == renderer.getClass())) {
			renderers.add(renderer);
		}
	}

	/** @return the renderers registered for the object's class, its superclasses and interfaces */
	public static synchronized List<Renderer> getRenderers(Object object) {
		List<Renderer> renderers = new ArrayList<>();
		for (Map.Entry<Class<?>, List<Renderer>> entry : RENDERERS.entrySet()) {
			if (entry.getKey().isInstance(object)) {
				renderers.addAll(entry.getValue());
			}
		}
		return renderers;
	}
}
