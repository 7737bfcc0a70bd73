package net.belteria.rentalmanager

/**
 * Contains the version number, the git commit hash and timestamp.
 */
internal object Version {
  /**
   * Library version that UserAgentHeaders puts at the front of the User-Agent header.
   */
  const val number: String = "0.1.20"
  const val commitHash: String = "6b87494fb2c39c7ade40b66030535a791ee01c1f"
  const val shortCommitHash: String = "6b87494"
  const val timestamp: String = "2024-06-13T21:45:17+02:00"
}
