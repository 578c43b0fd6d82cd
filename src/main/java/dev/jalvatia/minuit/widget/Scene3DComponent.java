/*
 * Shows one or more 3D meshes, or the mesh of a voxel model, through an orbiting camera, inside a
 * framed well. Each frame, render() advances any reset glide and the auto-rotation in step(), then
 * drawScene() picks one of three paths: a baked texture, a smooth sub-cell picture, or a blocky
 * picture whose cells grow until it fits a rectangle budget. Every path records where its picture
 * landed through pictureAt(), so ray() and pick() can map a pointer back to a camera ray. Dragging
 * orbits the camera, the wheel and keys zoom or turn, and the reset button glides back to the
 * stored home view. A content key built from contentRevision and the mesh versions lets the
 * renderer skip rebuilding a picture that has not changed.
 */
package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Glide;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.Slide;
import dev.jalvatia.minuit.draw.Camera3D;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Hit3D;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Mesh3D;
import dev.jalvatia.minuit.draw.Renderer3D;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.Vec3f;
import dev.jalvatia.minuit.draw.VoxelModel;
import dev.jalvatia.minuit.internal.ImageFamily;
import dev.jalvatia.minuit.internal.ImageSource;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@Incubating
public class Scene3DComponent extends BaseComponent {

    private static final int INSET = 1;
    /**
     * Shrinks the fitted radius when the floor is not a disc, so the model fills slightly more of
     * the view.
     */
    private static final float FIT_SHARE = 0.95f;
    private static final int MIN_CELLS = 2;
    private static final float KEY_DEGREES = 15f;
    private static final float KEY_FINE_DEGREES = 5f;
    private static final float WHEEL_ZOOM = 1.15f;
    private static final float KEY_ZOOM = 1.25f;
    private static final float DEFAULT_SPEED = 30f;
    /**
     * Caps the frame time fed to auto-rotation: a two-second stall at 30 per second would turn 60,
     * but is cut to 100 ms, giving 3.
     */
    private static final long MAX_STEP_MS = 100L;
    private static final int RESET_MS = 180;
    private static final float DEFAULT_YAW = 30f;
    private static final float DEFAULT_PITCH = 25f;
    private static final int RESET_SIZE = 13;
    private static final int RESET_GAP = 2;
    private static final int MIN_W_FOR_RESET = 44;
    private static final int MIN_H_FOR_RESET = 32;
    private static final int GRID_CELLS = 8;
    private static final int DISC_SIDES = 24;
    private static final float DISC_DROP = 0.02f;
    /**
     * The disc floor's radius is this share of the larger horizontal half-extent.
     */
    private static final float DISC_SHARE = 1.25f;
    private static final int AXIS_LENGTH = 7;
    private static final int AXIS_PAD = 3;
    private static final int MIN_FOR_AXES = 48;
    private static final int DISABLED_ALPHA = 0x70;
    /**
     * Above this many emitted rectangles, the blocky path coarsens its cells and the smooth path
     * drops to a cheaper rung.
     */
    private static final int MAX_RECTS = 1000;
    private static final int MAX_CELL_SIZE = 8;

    /**
     * Replaces every mesh and forgets any voxel model. A null mesh leaves the scene empty. Bumping
     * contentRevision marks the cached picture stale, and the camera is then refit.
     */
    public Scene3DComponent mesh(Mesh3D mesh) {
        meshes.clear();
        model = null;
        if (mesh != null) {
            meshes.add(mesh);
        }
        contentRevision++;
        return fit();
    }

    /**
     * A null mesh is ignored without touching the revision. Otherwise the camera refits to the
     * union of all meshes.
     */
    public Scene3DComponent addMesh(Mesh3D mesh) {
        if (mesh != null) {
            meshes.add(mesh);
            contentRevision++;
            fit();
        }
        return this;
    }

    /**
     * Keeps the model so drawScene() can call model.mesh() each frame. Only the model's mesh is
     * shown.
     */
    public Scene3DComponent model(VoxelModel model) {
        meshes.clear();
        this.model = model;
        if (model != null) {
            meshes.add(model.mesh());
        }
        contentRevision++;
        return fit();
    }

    /**
     * Takes the union bounding box of the meshes that have vertices and centres the camera on it.
     * If none have vertices, the camera, home distance and floor stay as they were. Example:
     * bounds (0,0,0) to (2,2,1) give a centre of (1,1,0.5), a diagonal of 3 and a radius of 1.5,
     * which is fitted as 1.425 unless the floor is DISC. It always cancels a reset glide.
     */
    public Scene3DComponent fit() {
        float lx = Float.MAX_VALUE, ly = Float.MAX_VALUE, lz = Float.MAX_VALUE;
        float ux = -Float.MAX_VALUE, uy = -Float.MAX_VALUE, uz = -Float.MAX_VALUE;
        boolean any = false;
        for (int i = 0, n = meshes.size(); i < n; i++) {
            Mesh3D m = meshes.get(i);
            if (m.vertexCount() > 0) {
                any = true;
                lx = Math.min(lx, m.minX());
                ly = Math.min(ly, m.minY());
                lz = Math.min(lz, m.minZ());
                ux = Math.max(ux, m.maxX());
                uy = Math.max(uy, m.maxY());
                uz = Math.max(uz, m.maxZ());
            }
        }
        if (any) {
            float dx = ux - lx;
            float dy = uy - ly;
            float dz = uz - lz;
            // Half of the box diagonal, so a sphere of this radius holds the whole box.
            float radius = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) / 2f;
            camera.fit((lx + ux) / 2f, (ly + uy) / 2f, (lz + uz) / 2f,
                       radius * (floor == Floor.DISC ? 1f : FIT_SHARE));
            // Reset returns to this fitted distance.
            homeDistance = camera.distance();
            // The floor sits at the lowest y, centred in x and z.
            buildFloor((lx + ux) / 2f, ly, (lz + uz) / 2f, Math.max(dx, dz) / 2f, radius);
        }
        resetting = false;
        return this;
    }

    /**
     * Rebuilds the floor mesh; NONE leaves it cleared. With radius 1.5 the grid has 8 cells of
     * 0.375 and a half-extent of 1.5. The 0.001 floor on the cell size keeps a flat, zero-radius
     * bound from giving zero-sized cells. The disc is lowered by 2% of the radius below the base.
     */
    private void buildFloor(float cx, float y, float cz, float halfSide, float radius) {
        floorMesh.clear();
        if (floor == Floor.GRID) {
            float cell = Math.max(0.001f, 2f * radius / GRID_CELLS);
            int n = GRID_CELLS;
            floorMesh.gridAt(cx, y, cz, cell * n / 2f, n, Mesh3D.tone(Mesh3D.Tone.GRID));
        } else if (floor == Floor.DISC) {
            floorMesh.disc(cx, y - radius * DISC_DROP, cz,
                    halfSide * DISC_SHARE, DISC_SIDES, Mesh3D.tone(Mesh3D.Tone.TRACK));
        }
    }

    /**
     * Null means NONE. fit() moves the camera, so yaw, pitch and distance are saved and restored,
     * and changing the floor does not shift the view. fit() still updates the target and the home
     * distance.
     */
    public Scene3DComponent floor(Floor floor) {
        this.floor = floor == null ? Floor.NONE : floor;
        contentRevision++;
        float yaw = camera.yaw(), pch = camera.pitch(), dist = camera.distance();
        fit();
        camera.orbit(yaw, pch).distance(dist);
        return this;
    }

    /**
     * The home pitch is read back from the camera after orbiting, so it matches whatever pitch the
     * camera actually kept.
     */
    public Scene3DComponent view(float yaw, float pitch) {
        homeYaw = Camera3D.wrap(yaw);
        homePitch = pitch;
        camera.orbit(yaw, pitch);
        homePitch = camera.pitch();
        resetting = false;
        return this;
    }

    /**
     * Any value other than ISOMETRIC, including null, selects perspective.
     */
    public Scene3DComponent projection(Projection projection) {
        camera.projection(projection == Projection.ISOMETRIC
                ? Camera3D.Projection.ISOMETRIC : Camera3D.Projection.PERSPECTIVE);
        return fit();
    }

    /**
     * Fits first, then makes yaw 45 and pitch 35.264 both the current view and the home view.
     */
    public Scene3DComponent isometric() {
        camera.isometric();
        fit();
        return view(45f, 35.264f);
    }

    /**
     * Switching auto-rotation on or off always clears a pause made with SPACE.
     */
    public Scene3DComponent autoRotate(boolean on) {
        autoRotate = on;
        paused = false;
        return this;
    }

    public Scene3DComponent autoRotate(boolean on, float degreesPerSecond) {
        speed = degreesPerSecond;
        return autoRotate(on);
    }

    public Scene3DComponent axes(boolean on) {
        showAxes = on;
        renderer.invalidate();
        return this;
    }

    public Scene3DComponent resetButton(boolean on) {
        resetButton = on;
        return this;
    }

    /**
     * Values below 1 become 1. The cell size restarts at this value, so the budget loop must grow
     * it again.
     */
    public Scene3DComponent pixelSize(int pixels) {
        pixelSize = Math.max(1, pixels);
        cellSize = pixelSize;
        renderer.invalidate();
        return this;
    }

    /**
     * Restarts the smooth rung ladder from its best rung.
     */
    public Scene3DComponent smooth(boolean on) {
        smooth = on;
        smoothStep = 0;
        renderer.invalidate();
        return this;
    }

    public boolean smooth() {
        return smooth;
    }

    private final Camera3D camera = new Camera3D();
    private final Renderer3D renderer = new Renderer3D();
    /**
     * List order sets the mesh index reported by pick() and each mesh's weight in the content key.
     */
    private final List<Mesh3D> meshes = new ArrayList<>();
    private final Mesh3D floorMesh = new Mesh3D();

    /**
     * Drives the reset animation. Its progress runs from 0 to 1 over RESET_MS.
     */
    private final Glide resetGlide = new Glide(Slide.DOWN, RESET_MS);
    private VoxelModel model;
    /**
     * Bumped by every content change that versions alone would not show: mesh list, model or floor
     * kind.
     */
    private long contentRevision;
    private Floor floor = Floor.NONE;
    private boolean showAxes;
    private boolean resetButton = true;
    private int pixelSize = 1;

    /**
     * Screen pixels per picture cell on the blocky path. It only grows between budget resets.
     */
    private int cellSize = 1;
    private boolean smooth;
    /**
     * Index of the smooth rung to try first. -1 means every rung failed, and the smooth path is
     * skipped until the next budget reset.
     */
    private int smoothStep;
    private int smoothScale = -1;
    private int drawnSub = 1;
    /**
     * Starts at a value no real key is likely to match, so the first draw resets the budget.
     */
    private long budgetContent = Long.MIN_VALUE;
    private int budgetW;
    private int budgetH;
    private String emptyText = "";
    private Runnable onViewChange;
    private boolean autoRotate;
    private boolean paused;
    private float speed = DEFAULT_SPEED;
    /**
     * -1 means there was no previous frame, so the first step() advances with a time of zero.
     */
    private long lastFrame = -1;
    private float homeYaw = DEFAULT_YAW;
    private float homePitch = DEFAULT_PITCH;

    private float homeDistance = 3f;

    private boolean resetting;
    /**
     * Camera state at the start of a reset glide, blended toward the home values.
     */
    private float fromYaw;
    private float fromPitch;
    private float fromDistance;
    private boolean dragging;
    private boolean resetHeld;
    private double lastX;
    private double lastY;
    /**
     * Pointer travel from the press, measured as |dx|+|dy| in pixels, beyond which a press becomes
     * a drag instead of a pick.
     */
    private static final double PICK_SLOP = 3.0;
    private Consumer<Hit3D> onPick;
    private double pressX;
    private double pressY;
    private boolean movedFar;
    /**
     * Scratch ray and hit storage reused by every pick() call.
     */
    private final Vec3f rayOrigin = new Vec3f();
    private final Vec3f rayDirection = new Vec3f();
    private final double[] rayHit = new double[6];
    /**
     * Geometry of the last drawn picture: its top-left corner, size in cells and screen pixels per
     * cell.
     */
    private double pictureLeft;
    private double pictureTop;
    private int pictureCellsW;
    private int pictureCellsH;
    private double pictureUnit = 1;

    private static final int MAX_BAKE_SIDE = 1024;
    /**
     * Incremented on each construction, so every instance bakes under its own texture names.
     */
    private static int bakeSerial;
    private static final long BAKE_RETRY_MS = 1000L;

    private final int bakeId = bakeSerial++;
    /**
     * Size and time of the last failed bake. A width of -1 means no failure is recorded.
     */
    private int failedW = -1;
    private int failedH = -1;
    private long failedAt;

    private boolean texturePicture;
    /**
     * Two pixel buffers used in turn with two texture names.
     */
    private final int[][] bakeBuffers = new int[2][];
    private int bakeFlip;
    private String bakedTexture;
    /**
     * Previous texture name, kept so freeTextures() can drop it too.
     */
    private String bakedBefore;


    public Scene3DComponent(Box box) {
        super(box);
        // Starts at the default home angles until view() or homeHere() changes them.
        camera.orbit(homeYaw, homePitch);
    }

    /**
     * Sub-cell factor used by the last drawn picture.
     */
    int smoothSub() {
        return drawnSub;
    }

    int cellSize() {
        return cellSize;
    }

    public Scene3DComponent emptyText(String text) {
        emptyText = text == null ? "" : text;
        return this;
    }

    public Scene3DComponent light(float x, float y, float z) {
        renderer.light(x, y, z);
        return this;
    }

    @Incubating
    public Scene3DComponent sun(float x, float y, float z, float night) {
        renderer.sun(x, y, z, night);
        return this;
    }

    @Incubating
    public Scene3DComponent softLight() {
        renderer.softLight();
        return this;
    }

    @Incubating
    public Scene3DComponent addLight(float x, float y, float z, float strength) {
        renderer.addLight(x, y, z, strength);
        return this;
    }

    @Incubating
    public Scene3DComponent clearLights() {
        renderer.clearLights();
        return this;
    }

    /**
     * Cancels any reset glide, which would otherwise overwrite this orbit on the next step().
     */
    @Incubating
    public Scene3DComponent orbit(float yaw, float pitch) {
        resetting = false;
        camera.orbit(yaw, pitch);
        return this;
    }

    @Incubating
    public float distance() {
        return camera.distance();
    }

    @Incubating
    public Scene3DComponent distance(float distance) {
        resetting = false;
        camera.distance(distance);
        return this;
    }

    @Incubating
    public Scene3DComponent zoomLimits(float minDistance, float maxDistance) {
        camera.limits(minDistance, maxDistance);
        return this;
    }

    @Incubating
    public float minDistance() {
        return camera.minDistance();
    }

    @Incubating
    public float maxDistance() {
        return camera.maxDistance();
    }

    @Incubating
    public Scene3DComponent target(float x, float y, float z) {
        camera.target(x, y, z);
        return this;
    }

    @Incubating
    public Scene3DComponent fov(float degrees) {
        camera.fov(degrees);
        return this;
    }

    /**
     * Makes the current angles and distance the target of reset() and the basis of atHome().
     */
    @Incubating
    public Scene3DComponent homeHere() {
        homeYaw = camera.yaw();
        homePitch = camera.pitch();
        homeDistance = camera.distance();
        resetting = false;
        return this;
    }

    @Incubating
    public Scene3DComponent onClick(Consumer<Hit3D> handler) {
        onPick = handler;
        return this;
    }

    /**
     * Casts a ray through the pointer and keeps the nearest hit across the meshes list. The floor
     * mesh is not tested. The hit point is origin + direction × distance. It returns null when no
     * ray can be formed or nothing is hit.
     */
    @Incubating
    public Hit3D pick(double mx, double my) {
        if (!ray(mx, my, rayOrigin, rayDirection)) {
            return null;
        }
        Hit3D best = null;
        for (int i = 0, n = meshes.size(); i < n; i++) {
            Mesh3D m = meshes.get(i);
            // rayHit holds distance, face index and four face values
            if (m.intersect(rayOrigin.x, rayOrigin.y, rayOrigin.z,
                    rayDirection.x, rayDirection.y, rayDirection.z, rayHit)
                    && (best == null || rayHit[0] < best.distance())) {
                float along = (float) rayHit[0];
                best = new Hit3D(m, i, (int) rayHit[1],
                        rayOrigin.x + rayDirection.x * along,
                        rayOrigin.y + rayDirection.y * along,
                        rayOrigin.z + rayDirection.z * along,
                        along, (float) rayHit[2], (float) rayHit[3], (float) rayHit[4], (float) rayHit[5]);
            }
        }
        return best;
    }

    /**
     * Converts a screen point to picture cells using the last recorded geometry. Example: a smooth
     * picture with sub 2 has a unit of 0.5, so a point 10 px right of the left edge is cell 20. A
     * blocky picture with cell size 3 maps the same point to cell 3.33.
     */
    boolean ray(double mx, double my, Vec3f origin, Vec3f direction) {
        double left = pictureLeft;
        double top = pictureTop;
        int cellsW = pictureCellsW;
        int cellsH = pictureCellsH;
        double unit = pictureUnit;
        // Nothing drawn yet: fall back to the inner area at one cell per pixel
        if (cellsW <= 0 || cellsH <= 0) {
            left = x + INSET;
            top = y + INSET;
            cellsW = w - 2 * INSET;
            cellsH = h - 2 * INSET;
            unit = 1;
        }
        if (cellsW <= 0 || cellsH <= 0) {
            return false;
        }
        camera.ray((float) ((mx - left) / unit), (float) ((my - top) / unit), cellsW, cellsH, origin, direction);
        return true;
    }

    /**
     * Runs after user turning, zooming and the start of a reset, but not after calls such as
     * orbit() or distance().
     */
    public Scene3DComponent onViewChange(Runnable listener) {
        onViewChange = listener;
        return this;
    }

    /**
     * Disabling ends any drag and any press held on the reset button.
     */
    @Override
    public Scene3DComponent active(boolean active) {
        super.active(active);
        if (!active) {
            dragging = false;
            resetHeld = false;
        }
        return this;
    }

    @Override
    public Scene3DComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    public float yaw() {
        return camera.yaw();
    }

    public float pitch() {
        return camera.pitch();
    }

    public Camera3D camera() {
        return camera;
    }

    Renderer3D renderer() {
        return renderer;
    }

    /**
     * True also when there are no meshes. The floor is not counted.
     */
    public boolean isEmpty() {
        for (int i = 0, n = meshes.size(); i < n; i++) {
            if (!meshes.get(i).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    boolean dragging() {
        return dragging;
    }

    /**
     * Auto-rotation yields to a pause, a drag, a reset glide, an inactive widget and reduced
     * motion.
     */
    boolean rotating() {
        return autoRotate && !paused && !dragging && !resetting && active() && !reducedMotion();
    }

    /**
     * Yaw is compared by the shortest signed angle, so 359.995 against 0 counts as home. Distance
     * uses a relative tolerance of 0.01%.
     */
    public boolean atHome() {
        float yawOff = Math.abs(shortest(camera.yaw(), homeYaw));
        return yawOff < 0.01f && Math.abs(camera.pitch() - homePitch) < 0.01f
                && Math.abs(camera.distance() - homeDistance) <= homeDistance * 0.0001f;
    }

    Box resetBox() {
        return new Box("reset", resetX(), resetY(), RESET_SIZE, RESET_SIZE);
    }

    /**
     * Under reduced motion it snaps straight home. Otherwise it records the start state and
     * replays the glide, which step() then follows. The listener is told at once, in either case.
     */
    public void reset() {
        dragging = false;
        if (reducedMotion()) {
            resetting = false;
            home();
        } else {
            fromYaw = camera.yaw();
            fromPitch = camera.pitch();
            fromDistance = camera.distance();
            resetting = true;
            resetGlide.replay();
        }
        told();
    }

    private void home() {
        camera.orbit(homeYaw, homePitch);
        camera.distance(homeDistance);
    }

    /**
     * Signed angle in (-180, 180] from one yaw to another. Java's % keeps the dividend's sign, so
     * 350 to 10 gives -340, corrected to +20, and 10 to 350 gives 340, corrected to -20.
     */
    private static float shortest(float from, float to) {
        float off = (to - from) % 360f;
        if (off > 180f) {
            off -= 360f;
        } else if (off < -180f) {
            off += 360f;
        }
        return off;
    }

    private void told() {
        if (onViewChange != null) {
            onViewChange.run();
        }
    }

    /**
     * Advances the reset glide first, then auto-rotation. rotating() is false while resetting, so
     * the two never move the camera in the same frame. At 30 per second, a 16 ms frame turns 0.48.
     */
    void step() {
        long now = clock().getAsLong();
        // A first frame or a clock that went backwards gives 0. Long gaps are capped at
        // MAX_STEP_MS.
        long dt = lastFrame < 0 ? 0 : Math.max(0, Math.min(MAX_STEP_MS, now - lastFrame));
        lastFrame = now;
        if (resetting) {
            if (reducedMotion() || !resetGlide.moving()) {
                resetting = false;
                home();
            } else {
                float p = Math.max(0f, Math.min(1f, resetGlide.progress()));
                // Yaw moves along the shortest arc, so a glide from 350 to 10 passes through 0
                // instead of 180.
                camera.orbit(fromYaw + shortest(fromYaw, homeYaw) * p, fromPitch + (homePitch - fromPitch) * p);
                camera.distance(fromDistance + (homeDistance - fromDistance) * p);
            }
        }
        if (rotating() && dt > 0) {
            camera.orbitBy(speed * dt / 1000f, 0f);
        }
    }


    /**
     * Unlike autoRotate(), this leaves the pause state alone.
     */
    void spinning(boolean allow) {
        autoRotate = allow;
    }


    void drawScene(Draw d, Theme t, int ax, int ay, int aw, int ah, int radius) {
        if (model != null) {
            model.mesh();
        }
        // Too few cells at the set pixel size, or an empty scene, draws nothing.
        if (aw / pixelSize < MIN_CELLS || ah / pixelSize < MIN_CELLS || isEmpty()) {
            return;
        }
        Palette p = t.palette();
        // Example: revision 3, floor version 2, and two meshes with versions 5 and 7 give 3 + 62 +
        // 5×37 + 7×39 = 523.
        long content = contentRevision + floorMesh.version() * 31L;
        for (int i = 0, n = meshes.size(); i < n; i++) {
            content += meshes.get(i).version() * (i * 2L + 37L);
        }
        // The baked path runs first. If it fails, drawing falls through to the other paths in the
        // same frame.
        if (texturePicture && drawBaked(d, p, content, ax, ay, aw, ah, radius)) {
            return;
        }
        // New content or a new size sends the blocky cell size back to the pixel size and restarts
        // the smooth ladder.
        if (content != budgetContent || aw != budgetW || ah != budgetH) {
            budgetContent = content;
            budgetW = aw;
            budgetH = ah;
            cellSize = pixelSize;

            smoothStep = 0;
        }

        // Smooth drawing applies only at a pixel size of 1.
        if (smooth && pixelSize == 1 && drawSmooth(d, p, content, ax, ay, aw, ah, radius)) {
            return;
        }
        drawnSub = 1;
        renderer.smooth(1, 4).lineWidth(1);
        // Grow the cells until the picture fits the rectangle budget
        for (;;) {
            makePicture(p, content, aw / cellSize, ah / cellSize, Math.max(0, radius) / cellSize);
            int probe = cellSize + 1;
            if (renderer.rectCount() > MAX_RECTS && probe <= MAX_CELL_SIZE
                    && aw / probe >= MIN_CELLS && ah / probe >= MIN_CELLS) {
                cellSize = probe;
            } else {
                break;
            }
        }
        // Leftover pixels are split to centre the picture. At width 101 with cell size 3 there are
        // 33 cells, 2 spare pixels and an offset of 1.
        int sw = aw / cellSize, sh = ah / cellSize;
        int rx = aw - sw * cellSize, ry = ah - sh * cellSize;
        int ox = ax + rx / 2, oy = ay + ry / 2;
        pictureAt(ox, oy, sw, sh, cellSize);
        if (active()) {
            renderer.emit(d, ox, oy, cellSize);
        } else {
            renderer.emit(d, ox, oy, cellSize, DISABLED_ALPHA);
        }

    }

    /**
     * Tries rungs from smoothStep onward. A rung is skipped when its sample count exceeds
     * 1,280,000, or after rendering when it exceeds the rectangle budget. Example: area 200×150 at
     * scale 2 on the first rung has 800×600 = 480,000 samples, so it renders. The rung that
     * succeeds is kept as smoothStep, so later frames start there.
     */
    private boolean drawSmooth(Draw d, Palette p, long content, int ax, int ay, int aw, int ah, int radius) {
        int scale = Smooth.scale(d);
        // A change of display scale restarts the ladder, since the rungs depend on it.
        if (scale != smoothScale) {
            smoothScale = scale;
            smoothStep = 0;
        }
        // Rungs of three: sub-cell factor, samples per cell, smoothing level
        int[] steps = scale > 1 ? new int[] {scale, 2, 5, scale, 1, 1, 1, 4, 3} : new int[] {1, 4, 4, 1, 2, 3};
        while (smoothStep >= 0 && smoothStep * 3 < steps.length) {
            int sub = steps[smoothStep * 3];
            int samples = steps[smoothStep * 3 + 1];
            long cells = (long) aw * sub * samples * ah * sub * samples;
            if (cells <= 1280000L) {
                renderer.smooth(samples, steps[smoothStep * 3 + 2]).lineWidth(sub);
                makeSmooth(p, content, aw * sub, ah * sub, sub, Math.max(0, radius) * sub, aw, ah);
                if (renderer.rectCount() <= MAX_RECTS) {
                    drawnSub = sub;
                    pictureAt(ax, ay, aw * sub, ah * sub, 1.0 / sub);
                    if (sub > 1) {
                        // The picture is drawn at sub-cell resolution in a frame moved to the area
                        // and scaled by 1/sub.
                        d.push(ax, ay, 1f / sub);
                        renderer.emit(d, 0, 0, 1, active() ? 255 : DISABLED_ALPHA);
                        d.pop();
                    } else {
                        renderer.emit(d, ax, ay, 1, active() ? 255 : DISABLED_ALPHA);
                    }
                    return true;
                }
            }
            smoothStep++;
        }
        // Every rung failed, so the blocky path takes over until the budget resets.
        smoothStep = -1;
        return false;
    }

    /**
     * Renders the picture into a pixel buffer and hands it to the image source as a texture. It
     * fails with no image source, with an area too large even at sub 1, or while a recent failure
     * at this size is still waiting.
     */
    private boolean drawBaked(Draw d, Palette p, long content, int ax, int ay, int aw, int ah, int radius) {
        ImageSource source = ImageFamily.source();
        if (source == null) {
            return false;
        }
        int sub = Smooth.scale(d);
        // Lowers the sub factor until both sides fit 1024. A 600-wide area at scale 2 would be
        // 1200, so it drops to sub 1 and 600.
        while (sub > 1 && (aw * sub > MAX_BAKE_SIDE || ah * sub > MAX_BAKE_SIDE)) {
            sub--;
        }
        if (aw * sub > MAX_BAKE_SIDE || ah * sub > MAX_BAKE_SIDE) {
            return false;
        }
        int bw = aw * sub;
        int bh = ah * sub;
        // A bake of this size failed recently: wait before trying again
        if (bw == failedW && bh == failedH && clock().getAsLong() - failedAt < BAKE_RETRY_MS) {
            return false;
        }
        int cut = Math.max(0, radius) * sub;
        renderer.smooth(1, 4).lineWidth(sub);
        // Re-renders only when there is no texture yet or the renderer reports the picture stale.
        // Otherwise the existing texture is blitted again.
        if (bakedTexture == null || renderer.stale(camera, content, p, bw, bh, cut)) {
            renderer.made(camera, content, p, cut);
            renderer.begin(camera, p, bw, bh);
            if (floor != Floor.NONE) {
                renderer.draw(floorMesh);
            }
            for (int i = 0, n = meshes.size(); i < n; i++) {
                renderer.draw(meshes.get(i));
            }
            if (showAxes && aw >= MIN_FOR_AXES && ah >= MIN_FOR_AXES) {
                int origin = 10 * sub;
                renderer.axes(origin, bh - origin, AXIS_LENGTH * sub,
                        p.bad(), p.good(), p.accent());
            }
            renderer.cutCorners(cut);
            // Two buffers in turn, so the texture on screen is not overwritten
            int[] buffer = bakeBuffers[bakeFlip];
            if (buffer == null || buffer.length != bw * bh) {
                buffer = new int[bw * bh];
                bakeBuffers[bakeFlip] = buffer;
            }
            // The flip is toggled before baking, so the name suffix flip^1 is the buffer just
            // written. With flip 0, buffer 0 is filled and baked as suffix 0, and the next bake
            // uses buffer 1.
            bakeFlip ^= 1;
            renderer.endInto(buffer);
            String depicted = source.bake("scene3d/" + bakeId + "/" + (bakeFlip ^ 1),
                    new ImageSource.Pixels(bw, bh, buffer));
            // Null means the bake failed. The size and time are recorded so retries wait
            // BAKE_RETRY_MS.
            if (depicted == null) {
                failedW = bw;
                failedH = bh;
                failedAt = clock().getAsLong();
                return false;
            }
            failedW = -1;
            // A new name moves the old one to bakedBefore so both can be dropped later.
            if (!depicted.equals(bakedTexture)) {
                bakedBefore = bakedTexture;
            }
            bakedTexture = depicted;
        }
        drawnSub = sub;
        pictureAt(ax, ay, bw, bh, 1.0 / sub);
        // When inactive, the texture is drawn at the same reduced alpha the other paths use.
        float alpha = active() ? 1f : DISABLED_ALPHA / 255f;
        if (sub > 1) {
            d.push(ax, ay, 1f / sub);
            d.blit(bakedTexture, 0, 0, 0, 0, bw, bh, bw, bh, alpha);
            d.pop();
        } else {
            d.blit(bakedTexture, ax, ay, 0, 0, bw, bh, bw, bh, alpha);
        }
        return true;
    }

    /**
     * Clears any recorded failure so the next draw tries baking at once. Turning it off drops both
     * textures.
     */
    @Incubating
    public Scene3DComponent texturePicture(boolean on) {
        texturePicture = on;
        failedW = -1;
        if (!on) {
            freeTextures();
        }
        renderer.invalidate();
        return this;
    }

    @Override
    protected void panelClosed() {
        freeTextures();
    }

    /**
     * Names are cleared even when no image source is present to drop them.
     */
    void freeTextures() {
        ImageSource source = ImageFamily.source();
        if (source != null) {
            if (bakedBefore != null) {
                source.drop(bakedBefore);
            }
            if (bakedTexture != null) {
                source.drop(bakedTexture);
            }
        }
        bakedBefore = null;
        bakedTexture = null;
    }

    @Incubating
    public boolean texturePicture() {
        return texturePicture;
    }


    /**
     * Records where the picture was drawn, in the form ray() reads.
     */
    private void pictureAt(double left, double top, int cellsW, int cellsH, double unit) {
        pictureLeft = left;
        pictureTop = top;
        pictureCellsW = cellsW;
        pictureCellsH = cellsH;
        pictureUnit = unit;
    }

    /**
     * Cell counts and radius arrive multiplied by sub. The axes check uses the unscaled area, and
     * the axes are scaled by sub, so they keep their screen size.
     */
    private void makeSmooth(Palette p, long content, int cellsW, int cellsH, int sub, int radius,
            int aw, int ah) {
        if (!renderer.stale(camera, content, p, cellsW, cellsH, radius)) {
            return;
        }
        renderer.made(camera, content, p, radius);
        renderer.begin(camera, p, cellsW, cellsH);
        if (floor != Floor.NONE) {
            renderer.draw(floorMesh);
        }
        for (int i = 0, n = meshes.size(); i < n; i++) {
            renderer.draw(meshes.get(i));
        }
        if (showAxes && aw >= MIN_FOR_AXES && ah >= MIN_FOR_AXES) {
            int origin = 10 * sub;
            renderer.axes(origin, cellsH - origin, AXIS_LENGTH * sub,
                    p.bad(), p.good(), p.accent());
        }
        renderer.cutCorners(radius);
        renderer.end();
    }

    /**
     * Returns early when the renderer holds a picture for this camera, content, palette and size.
     * Here the axes threshold is compared in cells.
     */
    private void makePicture(Palette p, long content, int cellsW, int cellsH, int radius) {
        if (!renderer.stale(camera, content, p, cellsW, cellsH, radius)) {
            return;
        }
        renderer.made(camera, content, p, radius);
        renderer.begin(camera, p, cellsW, cellsH);
        if (floor != Floor.NONE) {
            renderer.draw(floorMesh);
        }
        for (int i = 0, n = meshes.size(); i < n; i++) {
            renderer.draw(meshes.get(i));
        }
        if (showAxes && cellsW >= MIN_FOR_AXES && cellsH >= MIN_FOR_AXES) {
            int origin = 10;
            renderer.axes(origin, cellsH - origin, AXIS_LENGTH,
                    p.bad(), p.good(), p.accent());
        }
        renderer.cutCorners(radius);
        renderer.end();
    }

    /**
     * Draws the well, advances animation, then draws the empty text or the scene, with the reset
     * button on top. The scene's corner cut is one less than the frame corner, to fit inside the
     * inset.
     */
    @Override
    protected void render(Draw d, Theme t, int mouseX, int mouseY, boolean hovered) {
        Palette p = t.palette();
        FrameStyle frame = t.frame();
        frame.well(d, p, x, y, w, h, focused() && active());

        step();

        int ax = x + INSET;
        int ay = y + INSET;
        int aw = w - 2 * INSET;
        int ah = h - 2 * INSET;
        if (aw <= 0 || ah <= 0) {
            return;
        }
        if (isEmpty()) {
            RowLook.drawEmpty(d, p, emptyText, active(), ax, ay, aw, ah);
            return;
        }
        drawScene(d, t, ax, ay, aw, ah, frame.corner() - 1);
        if (resetShows(hovered)) {
            drawReset(d, t, mouseX, mouseY);
        }
    }

    private boolean resetFits() {
        return resetButton && w >= MIN_W_FOR_RESET && h >= MIN_H_FOR_RESET;
    }

    /**
     * Shown only while active, hovered, focused or held, and only when the view is away from home,
     * gliding back, or held.
     */
    private boolean resetShows(boolean hovered) {
        return active() && resetFits() && !isEmpty() && (hovered || focused() || resetHeld)
                && (!atHome() || resetting || resetHeld);
    }

    /**
     * Top-right corner of the inner area, RESET_GAP in from the edge.
     */
    private int resetX() {
        return x + w - INSET - RESET_GAP - RESET_SIZE;
    }

    private int resetY() {
        return y + INSET + RESET_GAP;
    }

    /**
     * Half-open bounds, so the pixel at x + RESET_SIZE is outside.
     */
    private boolean overReset(double mx, double my) {
        return mx >= resetX() && mx < resetX() + RESET_SIZE && my >= resetY() && my < resetY() + RESET_SIZE;
    }

    /**
     * The fill is forced opaque. The last argument is false while the button is held. The icon
     * uses the raised text colour when its contrast ratio against the fill is at least 4.5, and
     * otherwise Ink.on.
     */
    private void drawReset(Draw d, Theme t, int mouseX, int mouseY) {
        Palette p = t.palette();
        boolean hot = overReset(mouseX, mouseY) && !dragging;
        int armed = hot ? p.raisedHover() : p.raised();
        t.frame().raised(d, p, resetX(), resetY(), RESET_SIZE, RESET_SIZE, armed | 0xFF000000, !resetHeld);
        IconArt icon = t.mark(Icon.REFRESH);
        d.icon(icon, resetX() + (RESET_SIZE - icon.width()) / 2,
                resetY() + (RESET_SIZE - icon.height()) / 2,
                Shapes.contrast(p.raisedText(), armed | 0xFF000000) >= 4.5
                        ? p.raisedText() : Ink.on(p, armed));
    }


    /**
     * Input needs the widget visible, active and settled(). Focus needs only the first two.
     */
    private boolean accepts() {
        return visible() && active() && settled();
    }

    @Override
    protected boolean takesFocus() {
        return visible() && active();
    }

    @Override
    protected boolean navigable() {
        return accepts();
    }

    private boolean inBox(double mx, double my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * A left press inside the box is always consumed. Over a showing reset button it only arms the
     * button. On an empty scene it does nothing more. Otherwise it starts a drag and records the
     * press point for the pick slop test.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (accepts() && button == 0 && inBox(mx, my)) {
            if (resetFits() && !isEmpty() && !atHome() && overReset(mx, my)) {
                resetHeld = true;
                return true;
            }
            if (isEmpty()) {
                return true;
            }
            resetting = false;
            dragging = true;
            lastX = mx;
            lastY = my;
            pressX = mx;
            pressY = my;
            movedFar = false;
            return true;
        }
        return false;
    }

    /**
     * A widget hidden or disabled mid-drag ends the drag. With a click handler set, turning waits
     * until the pointer passes PICK_SLOP. Because lastX and lastY still hold the press point, the
     * first turn then covers all the movement so far.
     */
    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (!dragging) {
            return false;
        }
        if (!visible() || !active()) {
            dragging = false;
            return false;
        }
        if (!movedFar && (Math.abs(mx - pressX) + Math.abs(my - pressY)) > PICK_SLOP) {
            movedFar = true;
        }
        if (onPick == null || movedFar) {
            turnBy(mx, my);
        }
        return true;
    }

    /**
     * Yaw turns by twice the horizontal pixel movement and pitch by the vertical movement. Moving
     * left gives a positive yaw, matching the LEFT key.
     */
    void turnBy(double mx, double my) {
        float turnX = (float) (lastX - mx) * 2f;
        float turnY = (float) (my - lastY) * 1f;
        lastX = mx;
        lastY = my;
        if (turnX != 0f || turnY != 0f) {
            camera.orbitBy(turnX, turnY);
            told();
        }
    }

    /**
     * Starts a drag without pick tracking, for turning driven from outside mouseClicked.
     */
    void startTurn(double mx, double my) {
        resetting = false;
        dragging = true;
        lastX = mx;
        lastY = my;
    }

    void endTurn() {
        dragging = false;
    }

    /**
     * Both flags are cleared first, so any release ends the press state. Reset fires only if
     * released over the button. A pick fires only for a drag that never passed the slop.
     */
    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        boolean wasReset = resetHeld;
        boolean wasDrag = dragging;
        resetHeld = false;
        dragging = false;
        if (wasReset && accepts() && overReset(mx, my)) {
            BaseComponent.click();
            reset();
            return true;
        }
        if (wasDrag && !movedFar && onPick != null && accepts()) {
            Hit3D hit = pick(mx, my);
            if (hit != null) {
                BaseComponent.click();
                onPick.accept(hit);
            }
        }
        return wasDrag || wasReset;
    }

    /**
     * A positive amount gives exponent -amount, so one notch gives factor 1.15^-1 ≈ 0.87.
     */
    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        if (!accepts() || !inBox(mx, my) || isEmpty() || amount == 0) {
            return false;
        }
        return zoomSteps(-amount, WHEEL_ZOOM);
    }

    /**
     * Cancels any reset glide. The listener hears only when the camera reports it moved.
     */
    private boolean zoomSteps(double out, float factor) {
        resetting = false;
        boolean moved = camera.zoomBy((float) Math.pow(factor, out));
        if (moved) {
            told();
        }
        return moved;
    }

    /**
     * LEFT and RIGHT change yaw and UP and DOWN change pitch, by 15, or 5 with shift. HOME resets
     * only when away from home. Other keys return false.
     */
    boolean turnKey(InputKey key, boolean shift) {
        float by = shift ? KEY_FINE_DEGREES : KEY_DEGREES;
        switch (key) {
            case LEFT:
                turnStep(by, 0);
                break;
            case RIGHT:
                turnStep(-by, 0);
                break;
            case UP:
                turnStep(0, -by);
                break;
            case DOWN:
                turnStep(0, by);
                break;
            case HOME: {
                if (!atHome()) {
                    BaseComponent.click();
                    reset();
                }
                break;
            }
            default:
                return false;
        }
        return true;
    }

    /**
     * A key press during a glide snaps home first, so the step starts from home rather than from a
     * midpoint.
     */
    private void turnStep(float yaw, float pitch) {
        if (resetting) {
            resetting = false;
            home();
        }
        camera.orbitBy(yaw, pitch);
        told();
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        if (!accepts() || isEmpty()) {
            return false;
        }
        // SPACE toggles the pause only while auto-rotation is on. Otherwise it reaches turnKey(),
        // which returns false.
        if (key == InputKey.SPACE && autoRotate) {
            paused = !paused;
            BaseComponent.click();
            return true;
        }
        return turnKey(key, shift);
    }

    @Override
    public boolean charTyped(int codePoint) {
        if (!accepts() || isEmpty()) {
            return false;
        }
        // '+' and '=' use factor 1.25^-1 = 0.8, while '-' and '_' use 1.25. Both return true even
        // if the camera did not move.
        if (codePoint == '+' || codePoint == '=') {
            zoomSteps(-1, KEY_ZOOM);
            return true;
        }
        if (codePoint == '-' || codePoint == '_') {
            zoomSteps(1, KEY_ZOOM);
            return true;
        }
        return false;
    }

    boolean paused() {
        return paused;
    }

    public enum Projection {
        PERSPECTIVE,
        ISOMETRIC
    }

    public enum Floor {
        NONE,
        GRID,
        DISC
    }
}
