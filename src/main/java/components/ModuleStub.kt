package components

/** Placeholder for the ads, billing and deferred-action modules, which this build leaves out. */
class ModuleStub
