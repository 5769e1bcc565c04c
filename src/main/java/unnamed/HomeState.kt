package unnamed

/** Whether the home screen is idle; HomeFragment clears it when a connect or disconnect starts. */
object HomeState {
    private var active = true

    fun setActive(active: Boolean) {
        this.active = active
    }

    fun current(): Boolean = active
}
