/*
 * Singleton component factory: getInstance returns the one instance built at class load, and
 * create hands the container straight to ServiceRegistrar.create.
 */
package unnamed;

final class ComponentFactory implements com.google.firebase.components.ComponentFactory<Object> {
    private static final ComponentFactory INSTANCE = new ComponentFactory();

    private ComponentFactory() {
    }

    public static com.google.firebase.components.ComponentFactory<Object> getInstance() {
        return INSTANCE;
    }

    @Override
    public Object create(com.google.firebase.components.ComponentContainer container) {
        return ServiceRegistrar.create(container);
    }
}
