/**
 * Empty package-private class with no members or behavior.
 */
class UnusedStub {}
