// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// The model an entity is drawn with; changes reach the clients once isNetworkOutdated is set.
public class ModelComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, ModelComponent> TYPE = new ComponentType<>(ModelComponent::new);

    private final Model model = new Model();
    private boolean isNetworkOutdated;

    public static ComponentType<EntityStore, ModelComponent> getComponentType() {
        return TYPE;
    }

    public Model getModel() {
        return model;
    }

    public static class Model {
        private float scale = 1.0f;

        public float getScale() {
            return scale;
        }
    }
}
