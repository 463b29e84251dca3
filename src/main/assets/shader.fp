// Placeholder: belongs to the native engine, a stand-in here (stubs/).
