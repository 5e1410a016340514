package unnamed;

final class ComponentFactory implements com.google.firebase.components.g {
    /**
     * Stateless singleton, so one shared instance is enough.
     */
    private static final ComponentFactory INSTANCE = new ComponentFactory();

    private ComponentFactory() {
    }

    public static com.google.firebase.components.g getInstance() {
        return INSTANCE;
    }

    @Override
    public Object a(com.google.firebase.components.e container) {
        // Delegates component creation to ServiceRegistrar with the given container.
        return ServiceRegistrar.access$400(container);
    }
}
