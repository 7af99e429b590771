package unnamed

/** Services the refresh jobs need: the wall [clock]. */
class AppDependencies(val clock: Clock)
