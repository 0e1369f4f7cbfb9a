/*
 * Enumerates five face orientations: front, left, right, up and down.
 */
package ralleren.ivohelper

enum class FaceDirection {
    FRONT, LEFT, RIGHT, UP, DOWN

}
