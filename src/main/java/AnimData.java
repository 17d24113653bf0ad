// The scene's animation data, in its plainest working form: the placeholder art (img.dat) has
// flat frames, so every script shows body frame 0 and item frame 0.
public interface AnimData {
    // Per body frame: pivot, overlay point, item anchor, far end of the effect line.
    short[][] BODY_FRAMES = {{4, 8, 4, 0, 8, 4, 16, 4}};

    // Per item frame: pivot.
    short[][] ITEM_FRAMES = {{4, 4}};

    // The swing reads the first 8 values as 4 (body frame, item frame + 100) poses; 1002 ends
    // a pass.
    short[] POSE = {0, 100, 0, 100, 0, 100, 0, 100, 200, 1002};

    // The release and result animations leave the item where it is (1010), signal their moment
    // with 1006 and hold their last step (1003), so the thrown item flies on from the hand.
    short[] RELEASE = {0, 100, 0, 100, 0, 100, 0, 100, 200, 1010, 1006, 1003};

    // Anim 47 holds the swing pose while the item hangs on the swing (the scene freezes it).
    short[] SWING = {0, 100, 0, 100, 0, 100, 0, 100, 200, 1003};

    // Walks left (anim 2) and right (anim 3), 10 px a step: the power run and the walk back.
    short[] WALK_LEFT = {0, 100, 0, 100, 0, 100, 0, 100, 200, 1008, -10, 1002};
    short[] WALK_RIGHT = {0, 100, 0, 100, 0, 100, 0, 100, 200, 1008, 10, 1002};

    // One script per animation id 0-47.
    short[][] ANIM_TABLE = {
        POSE, POSE, WALK_LEFT, WALK_RIGHT, POSE, POSE, POSE, POSE, POSE, POSE, POSE, POSE,
        POSE, POSE, POSE, POSE, POSE, POSE, POSE, POSE, POSE, POSE, POSE, POSE,
        POSE, POSE, POSE, POSE, POSE, POSE, POSE, POSE, POSE, POSE, POSE, POSE,
        POSE, POSE, POSE, POSE, POSE, RELEASE, RELEASE, RELEASE, RELEASE, POSE, POSE, SWING};

    // The animations played between the others.
    int[] trackSequence = {0};

    // Per item index 0-18: which side of the item a bubble clips; -1 clips nothing.
    int[] laneTypes = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
}
