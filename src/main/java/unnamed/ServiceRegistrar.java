package unnamed;

import com.google.firebase.components.ComponentContainer;

/**
 * The app's service that Firebase creates through ComponentFactory. It keeps the container it was
 * made from, where it looks up the components it depends on.
 */
final class ServiceRegistrar {
    final ComponentContainer container;

    private ServiceRegistrar(ComponentContainer container) {
        this.container = container;
    }

    /**
     * Creates the service for Firebase; ComponentFactory calls it.
     */
    static Object create(ComponentContainer container) {
        // Each call makes a new instance holding the given container.
        return new ServiceRegistrar(container);
    }
}
