/*
 * Opens an Experiments object from the two command-line arguments, updates from the server and
 * prints the active enrollments, then switches onboarding-tour to its other branch, opts out of
 * search-suggestions, prints again and destroys the object.
 */
package example

import uniffi.nimbus.AppContext
import uniffi.nimbus.ExperimentConfig
import uniffi.nimbus.Experiments

// Runs the library's jobs against a server: Example <serverUrl> <database folder>
fun main(args: Array<String>) {
    val appCtx = AppContext("org.example.app", "1.0", "1", null, null, null, "en-US", "Linux", null, null, null)
    // args[0] is the server URL and args[1] the database folder.
    val experiments = Experiments("experiments", appCtx, args[1], ExperimentConfig(args[0], null, "main"))
    experiments.updateExperiments()
    printActive(experiments)

    val tour = experiments.getExperimentBranch("onboarding-tour")
    // A null or unexpected branch also leads to opting in to treatment.
    val otherBranch = if (tour == "treatment") "control" else "treatment"
    println("Opting in onboarding-tour to $otherBranch, opting out of search-suggestions")
    experiments.optInWithBranch("onboarding-tour", otherBranch)
    experiments.optOut("search-suggestions")
    printActive(experiments)
    experiments.destroy()
}

fun printActive(experiments: Experiments) {
    println("Active experiments:")
    for (e in experiments.getActiveExperiments()) {
        println("  ${e.slug} (${e.userFacingName}: ${e.userFacingDescription}) branch ${e.branchSlug}")
    }
}
