package app.startup

/**
 * What a startup task reports to TaskCoordinator: a TaskSuccess or a TaskFailure.
 */
sealed class TaskResult
