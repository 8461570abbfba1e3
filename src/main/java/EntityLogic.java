/**
 * Runs the per-frame behaviour of each entity by switching on Actor.type. enterState builds each
 * entity's Animation, and updateState then calls methods on entity.animation without a null check
 * for several types, so enterState must run first. updateState moves type 5 and type 6 entities,
 * undoes blocked moves, scans for attack hits and steps small state machines, calling setState,
 * playAnimation and resolveOverlap as it goes. setState picks the animation and loads attack
 * damage from GameWorld.triggerTable. Much of the state lives in static fields on Actor and
 * GameWorld, such as velocity, the HUD point, hit counts and GameWorld.activeTrigger, which
 * applyTrigger, updateState and resolveOverlap all read or change.
 */
public class EntityLogic {

    /**
     * Called once per entity per frame. Types -4 and -1 form a removal chain: a finished -4
     * animation sets type -1, and the next call removes the entity from its list.
     * updateScreenPosition runs at the end for every type, even right after removal.
     */
    public static void updateState(Actor entity) {
        Actor targetEntity;
        Actor self;
        switch (entity.type) {
            case -12: {
                entity.handleAction(1);
                break;
            }
            case -4: {
                // Dormant entities keep their current frame, but the finished check below still
                // runs.
                if (!entity.dormant) {
                    entity.animation.update(GameUtil.frameDelta);
                }
                if (entity.animation.isFinished()) {
                    entity.type = -1;
                    break;
                }
                break;
            }
            case -1: {
                entity.removeFromList();
                break;
            }
            case 2: {
                if (!entity.dormant && entity.animation != null) {
                    entity.animation.update(GameUtil.frameDelta);
                    break;
                }
                break;
            }
            case 4: {
                if (entity.passive) break;
                entity.updateAttached();
                break;
            }
            case 24: {
                if (!entity.dormant) {
                    entity.animation.update(GameUtil.frameDelta);
                }
                // Animation, then physics, then the hit area, so the hit area follows the position
                // after physics.
                entity.updatePhysics();
                entity.getHitArea();
                break;
            }
            case 27: {
                entity.updateScroll(1);
                break;
            }
            case 5: {
                if (!entity.dormant) {
                    entity.animation.update(GameUtil.frameDelta);
                }
                // Passive or isTarget entities, and phases 1, 5 and 7, skip the main update. In
                // phase 7 the block further down runs instead, because this branch always breaks
                // out of the switch at its end.
                if (!entity.passive && !entity.isTarget && GameWorld.phase != 1 && GameWorld.phase != 5 && GameWorld.phase != 7) {
                    self = entity;
                    Actor.resolveTargets();
                    // entity and self are the same object. A position is saved only in states 0
                    // and 1, at elevation 0, on a free spot, while the follow target is absent or
                    // not passive, and on animation frames 1, 2, 15 or 16.
                    if (entity.state == 0 || self.state == 1) {
                        if (self.elevation == 0 && self.isPositionFree(self.positionX, self.positionY) && (Actor.followTarget == null || !Actor.followTarget.passive) && (self.animation.getFrame() == 1 || self.animation.getFrame() == 2 || self.animation.getFrame() == 15 || self.animation.getFrame() == 16)) {
                            Actor.savedX = self.positionX;
                            Actor.savedY = self.positionY;
                            Actor.savedEntity = Actor.followTarget;
                        }
                    }
                    // While a trigger is active the target is released each frame, and
                    // checkTrigger below is only called when none is active.
                    if (GameWorld.activeTrigger != -1) {
                        Actor.releaseTarget();
                    }
                    if (!self.disabled && !self.passive) {
                        if (Actor.invincibleTimer > 0) {
                            Actor.invincibleTimer -= GameUtil.frameDelta;
                        }
                        // hitCooldown counts down only while recentlyHit is set. The flag clears
                        // on the frame the count reaches zero or below.
                        if (Actor.recentlyHit && (Actor.hitCooldown -= GameUtil.frameDelta) <= 0) {
                            Actor.recentlyHit = false;
                        }
                        if (GameWorld.activeTrigger == -1) {
                            self.checkTrigger();
                        }
                        // Read once, after this frame's animation update, and passed unchanged to
                        // handleKey and to the state 4 and state 2 branches.
                        boolean animFinished = self.animation.isFinished();
                        // preMoveX and preMoveY keep the pre-move position so the collision
                        // rollback below can restore either axis.
                        self.preMoveX = self.positionX;
                        self.preMoveY = self.positionY;
                        // The shift by 10 divides the frame-scaled sway by 1024: with scale(swayX)
                        // at 2048 and frameDelta at 512, sway adds 1024 on top of velocityX.
                        // Actor.velocityX and velocityY are static, so they move whichever type 5
                        // entity runs this.
                        self.positionX += Actor.velocityX + (GameUtil.scale(self.swayX) * GameUtil.frameDelta >> 10);
                        self.positionY += Actor.velocityY;
                        // This is computed after the move. blocked is false only when the saved
                        // position is free and isCollidingAtCurrent reports false.
                        boolean blocked = !(self.isPositionFree(self.preMoveX, self.preMoveY) && !self.isCollidingAtCurrent());
                        // State 2 never rolls back. Each axis is tested alone against the other
                        // axis's old value, so a blocked diagonal move can keep its free axis: X
                        // stays if (newX, oldY) is free, and Y stays if (oldX, newY) is free.
                        if (blocked && self.state != 2 && (!self.isPositionFree(self.positionX, self.positionY) || self.collidesAt(self.positionX, self.positionY))) {
                            if (!self.isPositionFree(self.positionX, self.preMoveY) || self.collidesAt(self.positionX, self.preMoveY)) {
                                self.positionX = self.preMoveX;
                            }
                            if (!self.isPositionFree(self.preMoveX, self.positionY) || self.collidesAt(self.preMoveX, self.positionY)) {
                                self.positionY = self.preMoveY;
                            }
                        }
                        // Without wrapping, positionX is pushed back to one scaled unit inside
                        // leftBound or rightBound once it reaches either bound.
                        if (self.positionX <= GameWorld.leftBound && !GameWorld.wrapping) {
                            self.positionX = GameWorld.leftBound + GameUtil.scale(1);
                        } else if (self.positionX >= GameWorld.rightBound && !GameWorld.wrapping) {
                            self.positionX = GameWorld.rightBound - GameUtil.scale(1);
                        }
                        switch (self.state) {
                            case 63: 
                            case 64: 
                            case 65: 
                            case 111: {
                                // The hit scan runs only when the animation reports a nonzero
                                // frame count. handleKey still runs for the attack states either
                                // way.
                                if (0 != self.animation.frameCount()) {
                                    Actor hitAttacker = self;
                                    int[] attackBox = self.getAttackBox();
                                    int hitMask = 0;
                                    if (Actor.hasArea(attackBox)) {
                                        targetEntity = Actor.entityLists[0];
                                        while (targetEntity != null) {
                                            // Only type 6 entities that are not the attacker, not
                                            // disabled and on screen can be hit.
                                            boolean hittable = targetEntity.type == 6 && targetEntity != hitAttacker && !targetEntity.disabled ? targetEntity.isOnScreen() : false;
                                            int distY = hitAttacker.positionY - targetEntity.positionY;
                                            // The vertical gap must be at most 5888 in either
                                            // direction, as well as the attack box overlapping the
                                            // target's bounds.
                                            if (hittable && (distY < 0 ? -distY : distY) <= 5888 && Actor.intersects(attackBox, targetEntity.getBounds())) {
                                                // Damage is Actor.attackDamage, which setState gets
                                                // from triggerTable for the attack states. Every
                                                // qualifying target is hit on every frame the boxes
                                                // overlap.
                                                targetEntity.applyDamage(Actor.attackDamage);
                                                hitMask = 1;
                                            }
                                            targetEntity = targetEntity.next;
                                        }
                                    }
                                }
                                self.handleKey(animFinished);
                                break;
                            }
                            case 115: {
                                // State 115 does nothing here, so it gets neither the movement
                                // update nor the sway reset.
                                break;
                            }
                            case 4: {
                                // State 4 waits for its animation to finish, then returns to state
                                // 0. Event 9 with value 1 fires only when GameWorld.eventsEnabled
                                // is set.
                                if (!animFinished) break;
                                Actor.setState(self, 0);
                                if (!GameWorld.eventsEnabled) break;
                                GameWorld.fireEvent(9, 1);
                                break;
                            }
                            case 2: {
                                // Once the state 2 animation finishes, velocity is reset every
                                // frame and respawnDelay counts down by frameDelta. respawn is
                                // called when it is zero or below.
                                if (!animFinished) break;
                                self.resetVelocity();
                                if (Actor.respawnDelay <= 0) {
                                    self.respawn();
                                    break;
                                }
                                Actor.respawnDelay -= GameUtil.frameDelta;
                                break;
                            }
                            default: {
                                // Any state not listed clears swayX, so the sway term in the next
                                // move is zero unless something sets it again.
                                self.swayX = 0;
                                self.updateMovement(0, 1);
                            }
                        }
                    }
                    // pendingRefresh, which resolveOverlap sets, is cleared once this entity
                    // passes rightBound.
                    if (!GameWorld.pendingRefresh || entity.positionX <= GameWorld.rightBound) break;
                    GameWorld.pendingRefresh = false;
                    break;
                }
                // Phase 7 runs a three-step sequence. State 116 moves the HUD point to
                // GameWorld.destination, 117 moves the entity itself there, and 118 waits for its
                // animation before restoring GameWorld.savedPhase.
                if (GameWorld.phase == 7) {
                    switch (entity.state) {
                        case 116: {
                            // step the HUD point toward the destination, scaled by frame time
                            int stepX = 0;
                            int stepY = 0;
                            int deltaX = GameWorld.destination.positionX - Actor.hudX;
                            int deltaY = GameWorld.destination.positionY - Actor.hudY;
                            // The reach per frame is approachSpeed * frameDelta >> 10, split over
                            // the axes in proportion to each delta. Example: deltaX 300, deltaY
                            // 100 and reach 40 give stepX = 300*40/400 = 30 and stepY = 100*40/400
                            // = 10. An axis already within reach gets step 0.
                            if (GameUtil.abs(deltaX) > Actor.approachSpeed * GameUtil.frameDelta >> 10) {
                                stepX = deltaX * (Actor.approachSpeed * GameUtil.frameDelta >> 10) / (GameUtil.abs(deltaX) + GameUtil.abs(deltaY));
                            }
                            if (GameUtil.abs(deltaY) > Actor.approachSpeed * GameUtil.frameDelta >> 10) {
                                stepY = deltaY * (Actor.approachSpeed * GameUtil.frameDelta >> 10) / (GameUtil.abs(deltaX) + GameUtil.abs(deltaY));
                            }
                            Actor.hudX += stepX;
                            Actor.hudY += stepY;
                            // Only when both axes are within reach does the point snap onto the
                            // destination, moving the sequence to state 117.
                            if (stepX == 0 && stepY == 0) {
                                Actor.hudX = GameWorld.destination.positionX;
                                Actor.hudY = GameWorld.destination.positionY;
                                EntityLogic.setState(entity, 117);
                            }
                            break;
                        }
                        case 117: {
                            // accelerate the entity itself toward the destination
                            int stepX = 0;
                            int stepY = 0;
                            // closingSpeed serves as the speed here. It grows by acceleration each
                            // frame up to maxSpeed, and setState(117) resets it to 0.
                            if ((Actor.closingSpeed += Actor.acceleration) > Actor.maxSpeed) {
                                Actor.closingSpeed = Actor.maxSpeed;
                            }
                            // The gap is measured from the entity's offset point (direction offset
                            // and scale(-30)), the same point setState(116) copies into hudX and
                            // hudY. On arrival, positionX and positionY themselves are snapped
                            // onto the destination.
                            int deltaX = GameWorld.destination.positionX - (entity.positionX + GameUtil.scale(entity.getDirectionOffset()));
                            int deltaY = GameWorld.destination.positionY - (entity.positionY + GameUtil.scale(-30));
                            // Same proportional split as state 116, with the growing closingSpeed
                            // as the reach.
                            if (GameUtil.abs(deltaX) > Actor.closingSpeed * GameUtil.frameDelta >> 10) {
                                stepX = deltaX * (Actor.closingSpeed * GameUtil.frameDelta >> 10) / (GameUtil.abs(deltaX) + GameUtil.abs(deltaY));
                            }
                            if (GameUtil.abs(deltaY) > Actor.closingSpeed * GameUtil.frameDelta >> 10) {
                                stepY = deltaY * (Actor.closingSpeed * GameUtil.frameDelta >> 10) / (GameUtil.abs(deltaX) + GameUtil.abs(deltaY));
                            }
                            entity.positionX += stepX;
                            entity.positionY += stepY;
                            if (stepX == 0 && stepY == 0) {
                                entity.positionX = GameWorld.destination.positionX;
                                entity.positionY = GameWorld.destination.positionY;
                                EntityLogic.setState(entity, 118);
                            }
                            break;
                        }
                        case 118: {
                            if (entity.animation.isFinished()) {
                                EntityLogic.setState(entity, 0);
                                GameWorld.changePhase(GameWorld.savedPhase);
                            }
                            break;
                        }
                    }
                }
                break;
            }
            case 6: {
                if (!entity.dormant) {
                    entity.animation.update(GameUtil.frameDelta);
                }
                // Passive or disabled type 6 entities still animate, but they neither move nor run
                // their state machine.
                if (entity.passive || entity.disabled) break;
                self = entity;
                entity.wasPressed = false;
                int oldX = self.positionX;
                int oldY = self.positionY;
                // Checked at the old position before moving. The rollback below only happens when
                // that spot was free.
                boolean isFree = self.isPositionFree(oldX, oldY) && !self.isCollidingAtCurrent();
                boolean animFinished = self.animation.isFinished();
                // The per-frame step is pathX * frameDelta >> 10: pathX 2048 with frameDelta 512
                // moves 1024 units.
                self.positionX += self.pathX * GameUtil.frameDelta >> 10;
                self.positionY += self.pathY * GameUtil.frameDelta >> 10;
                // State 0 becomes 1 on the next update, so setting state 0 elsewhere leads back
                // into state 1 handling.
                if (self.state == 0) {
                    self.state = 1;
                }
                // Rollback needs the old spot free, a state other than 3, an active trigger, and a
                // position strictly between leftBound and rightBound. Otherwise the move stands,
                // even into a blocked spot.
                if (isFree && self.state != 3 && GameWorld.activeTrigger != -1 && self.positionX > GameWorld.leftBound && self.positionX < GameWorld.rightBound && (!self.isPositionFree(self.positionX, self.positionY) || self.collidesAt(self.positionX, self.positionY))) {
                    if (!self.isPositionFree(self.positionX, oldY) || self.collidesAt(self.positionX, oldY)) {
                        self.positionX = oldX;
                    }
                    if (!self.isPositionFree(oldX, self.positionY) || self.collidesAt(oldX, self.positionY)) {
                        self.positionY = oldY;
                    }
                }
                switch (self.state) {
                    case 1: {
                        Actor.clampToBounds(self, false);
                        targetEntity = self;
                        // While GameWorld.focus is in state 2, playAnimation(1) runs and the rest
                        // is skipped. That call also clears pathX and pathY unless the animation
                        // is on frame 3 or 4.
                        if (GameWorld.focus.state == 2) {
                            EntityLogic.playAnimation(targetEntity, 1);
                            break;
                        }
                        int dirCode = -1;
                        // The horizontal dead band is scale(25) on either side of the focus. Left
                        // of it, the entity moves right at data[26] with dirCode 3; right of it,
                        // it moves left with dirCode 2; inside it, pathX is 0 and dirCode stays
                        // -1.
                        if (targetEntity.positionX < GameWorld.focus.positionX - GameUtil.scale(25)) {
                            dirCode = 3;
                            targetEntity.pathX = targetEntity.data[26];
                        } else if (targetEntity.positionX > GameWorld.focus.positionX + GameUtil.scale(25)) {
                            dirCode = 2;
                            targetEntity.pathX = -targetEntity.data[26];
                        } else {
                            targetEntity.pathX = 0;
                        }
                        // While backOffFrames is positive, motion is turned away from the focus for
                        // that many frames, counted per frame rather than per frameDelta. Within
                        // data[26] of a bound, horizontal motion stops.
                        if (Actor.backOffFrames > 0) {
                            --Actor.backOffFrames;
                            if (targetEntity.positionX < GameWorld.focus.positionX) {
                                targetEntity.pathX = -targetEntity.data[26];
                            } else {
                                targetEntity.pathX = targetEntity.data[26];
                            }
                            if (targetEntity.positionX < GameWorld.leftBound + targetEntity.data[26] || targetEntity.positionX > GameWorld.rightBound - targetEntity.data[26]) {
                                targetEntity.pathX = 0;
                            }
                        }
                        targetEntity.setFacingDirection(dirCode);
                        // The vertical dead band is scale(5), and pathY's sign moves positionY
                        // toward the focus's positionY.
                        if (targetEntity.positionY > GameWorld.focus.positionY + GameUtil.scale(5)) {
                            targetEntity.pathY = -targetEntity.data[26];
                        } else if (targetEntity.positionY < GameWorld.focus.positionY - GameUtil.scale(5)) {
                            targetEntity.pathY = targetEntity.data[26];
                        } else {
                            targetEntity.pathY = 0;
                        }
                        // With both path parts zero, state is set to 5, whose branch calls
                        // startDeath on the next update, and no animation is played this frame.
                        if (targetEntity.pathY == 0 && targetEntity.pathX == 0) {
                            targetEntity.state = 5;
                            break;
                        }
                        EntityLogic.playAnimation(targetEntity, 3);
                        break;
                    }
                    case 2: {
                        // clampToBounds reports whether it clamped. Either that, or waitTimer
                        // passing 120, ends the wait: cooldown grows by 120 and state returns to
                        // 0, which the next update turns into 1.
                        boolean clamped = Actor.clampToBounds(self, animFinished);
                        self.waitTimer += GameUtil.frameDelta;
                        if (!clamped && self.waitTimer <= 120) break;
                        self.waitTimer = 0;
                        self.state = 0;
                        self.cooldown += 120;
                        break;
                    }
                    case 3: {
                        // State 3 lasts one frame. The path is cleared, animation 11 starts (plus
                        // 1 when facing is 1), then the state becomes 4.
                        self.resetPath();
                        EntityLogic.playAnimationDir(self, 11, 1);
                        self.state = 4;
                        break;
                    }
                    case 4: {
                        // resolveOverlap is guarded by overlapResolved, so calling it on every
                        // frame of state 4 does its work once. The entity is removed when the
                        // animation ends.
                        EntityLogic.resolveOverlap(self);
                        if (!animFinished) break;
                        self.removeFromList();
                        break;
                    }
                    case 5: {
                        Actor.clampToBounds(self, false);
                        self.startDeath();
                        break;
                    }
                    case 6: {
                        // Moving more than scale(15) from the focus sets state 1 for the next
                        // frame, but the attack check below still runs this frame.
                        if (Actor.distance(self.positionX, self.positionY, GameWorld.focus.positionX, GameWorld.focus.positionY) > GameUtil.scale(15)) {
                            self.state = 1;
                        }
                        Actor.clampToBounds(self, animFinished);
                        if (0 != self.animation.frameCount() && Actor.intersects(self.getAttackBox(), GameWorld.focus.getBounds())) {
                            // Damage is data[7], doubled when data[25] is 2 or 3: data[7] of 15
                            // with data[25] of 3 deals 30. The second argument is 20 when facing
                            // is 1 and -20 otherwise.
                            int multiplier = self.data[25] == 2 || self.data[25] == 3 ? 2 : 1;
                            self.takeDamage(self.data[7] * multiplier, 20 * (self.facing == 1 ? 1 : -1), 0, false);
                            // hitCount and backOffFrames are static, so the hit count and the
                            // 10-frame back-off are shared by all type 6 entities. Every second
                            // hit starts the back-off.
                            if (++Actor.hitCount == 2) {
                                Actor.hitCount = 0;
                                Actor.backOffFrames = 10;
                                self.state = 1;
                            }
                        }
                        break;
                    }
                }
                // Runs after every state, including right after removeFromList in state 4.
                self.separateFromOthers();
                break;
            }
            case 12: {
                if (!entity.dormant) {
                    entity.animation.update(GameUtil.frameDelta);
                }
                if (entity.passive || entity.disabled) break;
                entity.updateBehavior();
                break;
            }
        }
        entity.updateScreenPosition();
    }

    /**
     * Types 24, -12, 12 and 2 return early when an animation already exists. Types 5 and 6 keep an
     * existing animation but still redo the rest of their setup.
     */
    public static void enterState(Actor entity) {
        int source;
        switch (entity.type) {

            case 24:
            case -12: {
                if (entity.animation != null) break;
                // The top four bits of spriteIndex pick the source (0 for Actor.sprites, 1 for
                // GameWorld.animData) and the low 28 bits give the index: 0x10000005 gives source
                // 1, index 5.
                source = (entity.spriteIndex & -268435456) >>> 28;
                int index = entity.spriteIndex & 0xFFFFFFF;
                if (source == 0) {
                    entity.animation = new Animation(Actor.sprites[index], entity.screenX, entity.screenY);
                } else if (source == 1) {
                    entity.animation = new Animation(GameWorld.animData[index], entity.screenX, entity.screenY);
                }
                // Passes -1 as the loop flag, the same value setState passes when its loopFlag is
                // 0.
                entity.animation.play(entity.sequence, -1);
                entity.setState(0);
                entity.getHitArea();
                break;
            }
            case 12:
            case 2: {
                if (entity.animation != null || entity.spriteIndex == -1) break;
                // -1000 maps to effectSprites[1] and spriteIndex is rewritten to 1. A spriteIndex
                // of -1 means no animation and skips the whole setup.
                if (entity.spriteIndex == -1000) {
                    entity.animation = new Animation(Actor.effectSprites[1], entity.screenX, entity.screenY);
                    entity.spriteIndex = 1;
                } else {
                    source = (entity.spriteIndex & -268435456) >>> 28;
                    int index = entity.spriteIndex & 0xFFFFFFF;
                    if (source == 0) {
                        entity.animation = new Animation(Actor.sprites[index], entity.screenX, entity.screenY);
                    } else if (source == 1) {
                        entity.animation = new Animation(GameWorld.animData[index], entity.screenX, entity.screenY);
                    }
                }
                entity.animation.play(entity.sequence, -1);
                entity.getHitArea();
                break;
            }
            case 5: {
                if (entity.animation == null) {
                    entity.animation = new Animation(Actor.effectSprites[entity.spriteIndex], entity.screenX, entity.screenY);
                    entity.animation.play(entity.sequence, -1);
                }
                entity.getHitArea();
                break;
            }
            case 3: {
                // Clearing activeTrigger lets updateState call checkTrigger again for type 5
                // entities.
                GameWorld.activeTrigger = -1;
                break;
            }
            case 6: {
                if (entity.animation == null) {
                    entity.animation = new Animation(Actor.effectSprites[entity.spriteIndex], entity.screenX, entity.screenY);
                }
                entity.updateAnimationParams();
                EntityLogic.playAnimationDir(entity, entity.sequence, -1);
                // Hit points start full at data[6]. Cooldown starts at 100 and state at 0, which
                // the first update turns into 1.
                entity.hitPoints = entity.data[6];
                entity.maxHitPoints = entity.data[6];
                entity.getHitArea();
                entity.state = 0;
                entity.cooldown = 100;
            }
        }
    }

    /**
     * Type 4 entities handle commands 10, 11 and 12 as flag changes and return. Any other command,
     * and every command for other types, falls to the general switch.
     */
    public static void applyTrigger(Actor entity, int command, int value) {
        if (entity.type == 4) {
            switch (command) {
                // 0xFFFFBFFF clears bit 0x4000 and 0xFFFFEFFF clears bit 0x1000. Command 10 clears
                // 0x4000 and redraws, 12 clears 0x1000, and 11 sets 0x1000 and clears 0x4000.
                case 10: {
                    entity.flags &= 0xFFFFBFFF;
                    entity.draw();
                    return;
                }
                case 12: {
                    entity.flags &= 0xFFFFEFFF;
                    return;
                }
                case 11: {
                    entity.flags |= 0x1000;
                    entity.flags &= 0xFFFFBFFF;
                    return;
                }
            }
        }
        switch (command) {
            case 23: {
                entity.passive = false;
                break;
            }
            case 22: {
                entity.passive = true;
                break;
            }
            case 21: {
                entity.disabled = true;
                break;
            }
            case 20: {
                entity.disabled = false;
                break;
            }
            case 25: {
                entity.depth = value;
                break;
            }
            case 24: {
                // Type -1 makes the next updateState call remove the entity.
                entity.type = -1;
                break;
            }
        }
    }

    /**
     * Adds facing to animId as an animation offset, and freezes animation 9 at speed 0. pathX and
     * pathY are cleared unless the animation is on frame 3 or 4.
     */
    public static void playAnimation(Actor entity, int animId) {
        entity.checkTurn();
        entity.animation.play(animId + entity.facing, -1);
        if (animId == 9) {
            entity.animation.setSpeed(0);
        }
        int frame = entity.animation.getFrame();
        if (frame == 3 || frame == 4) {
            return;
        }
        entity.pathY = 0;
        entity.pathX = 0;
    }

    /**
     * Unlike playAnimation, this adds 1 only when facing is exactly 1, and it neither calls
     * checkTurn nor touches the path.
     */
    public static void playAnimationDir(Actor entity, int baseAnim, int loopFlag) {
        entity.animation.play(baseAnim + (entity.facing == 1 ? 1 : 0), loopFlag);
    }

    /**
     * newAttackRow is reset to -1 on every call and set only by attack states. Damage and sound
     * are therefore loaded only when entering states 111, 63, 64 or 65.
     */
    public static void setState(Actor entity, int newState) {
        int loopFlag = 0;
        int animId = -1;
        entity.state = newState;
        Actor.newAttackRow = -1;
        switch (newState) {
            case 60: {
                // State 60 plays an animation only above elevation scale(140). Otherwise the
                // current animation keeps playing.
                if (entity.elevation <= GameUtil.scale(140)) break;
                animId = 9 + entity.facing;
                break;
            }
            case 0: {
                animId = 1 + entity.facing;
                break;
            }
            case 1: {
                animId = 15 + entity.facing;
                break;
            }
            case 2: {
                animId = 21 + entity.facing;
                loopFlag = 1;
                break;
            }
            case 4: {
                animId = 19 + entity.facing;
                loopFlag = 1;
                entity.cooldown = 999999;
                break;
            }
            case 35: {
                animId = 19 + entity.facing;
                loopFlag = 1;
                break;
            }
            case 111: {
                // State 111 uses animation 0 without adding facing.
                animId = 0;
                loopFlag = 1;
                Actor.newAttackRow = 0;
                break;
            }
            case 63: {
                animId = 3 + entity.facing;
                loopFlag = 1;
                Actor.newAttackRow = 0;
                break;
            }
            case 64: {
                animId = 5 + entity.facing;
                loopFlag = 1;
                Actor.newAttackRow = 1;
                break;
            }
            case 65: {
                animId = 7 + entity.facing;
                loopFlag = 1;
                Actor.newAttackRow = 2;
                break;
            }
            case 115: {
                entity.resetVelocity();
                animId = 23 + entity.facing;
                loopFlag = 0;
                break;
            }
            case 116: {
                animId = 17 + entity.facing;
                break;
            }
            case 117: {
                animId = 17 + entity.facing;
                // closingSpeed restarts at 0 so that state 117 in updateState accelerates from
                // rest.
                Actor.closingSpeed = 0;
                break;
            }
            case 118: {
                animId = 29 + entity.facing;
                loopFlag = 1;
                break;
            }
        }
        // Attack states 111, 63, 64 and 65 select triggerTable rows 0, 0, 1 and 2. Each loads the
        // damage that updateState applies, stores the row in Actor.attackRow, and plays a sound.
        if (Actor.newAttackRow != -1) {
            Actor.attackDamage = GameWorld.triggerTable[Actor.newAttackRow][4];
            Actor.attackRow = Actor.newAttackRow;
            GameUtil.playSound(0, 100);
        }
        // Velocity is cleared on every state change except into 1, 60 or 108, which keep the
        // current Actor.velocityX and velocityY.
        if (newState != 1 && newState != 60 && newState != 108) {
            Actor.velocityX = 0;
            Actor.velocityY = 0;
        }

        if (animId != -1) {
            // A loopFlag of 1 passes 1 to play, otherwise -1 is passed. When animId is -1 (low
            // state 60 or an unlisted state), the animation is left unchanged.
            if (loopFlag != 0) {
                entity.animation.play(animId, 1);
            } else {
                entity.animation.play(animId, -1);
            }
        }
        // Entering 116 seeds the HUD point at the entity's offset point, where updateState's state
        // 116 approach starts.
        if (116 == entity.state) {
            Actor.hudX = entity.positionX + GameUtil.scale(entity.getDirectionOffset());
            Actor.hudY = entity.positionY + GameUtil.scale(-30);
        }
    }

    /**
     * Does its work once per entity: every path past the guard sets overlapResolved at the end,
     * whatever the entity's type.
     */
    public static void resolveOverlap(Actor entity) {
        if (entity.overlapResolved) return;
        boolean allowMoveX = true;
        boolean allowMoveY = true;
        // Stage 18 blocks the X event outright.
        if (GameWorld.stage == 18) {
            allowMoveX = false;
        }

        Actor other = Actor.entityLists[0];
        while (other != null) {
            // A match blocks only while it is unresolved. So among type 6 entities sharing
            // data[21], only one resolved after every matching type 6 and 8 entity has been marked
            // can fire the X event.
            if (other.type != 6 && other.type != 8 || other.overlapResolved || other == entity) {
                other = other.next;
                continue;
            }
            if (entity.type == 6) {
                // For X, another type 6 matches on data[21] and a type 8 on its data[0]. For Y,
                // data[22] is matched against another type 6's data[22] or a type 8's data[10].
                if ((other.type == 6 && other.data[21] == entity.data[21] || other.type == 8 && other.data[0] == entity.data[21])) {
                    allowMoveX = false;
                }
                if (other.type == 6 && other.data[22] == entity.data[22] || other.type == 8 && other.data[10] == entity.data[22]) {
                    allowMoveY = false;
                }
            }
            other = other.next;
        }
        if (entity.type == 6) {
            // The X event needs data[21] other than 0xFFFF and an active trigger. activeTrigger is
            // cleared whether or not findInList returns an entity.
            if (allowMoveX && entity.data[21] != 0xFFFF && GameWorld.activeTrigger != -1) {
                Actor trigger;
                if ((trigger = Actor.findInList(GameWorld.activeTrigger, 3)) != null) {
                    // Event 100 is queued with the trigger's data[1] and data[0] unless data[0] is
                    // -1 or 65535. The trigger is then removed, and pendingRefresh makes type 5
                    // updates watch rightBound.
                    if (trigger.data[0] != -1 && trigger.data[0] != 65535) {
                        GameWorld.queueEvent(100, trigger.data[1], trigger.data[0], -1);
                    }
                    trigger.removeFromList();
                    GameWorld.pendingRefresh = true;
                }
                GameWorld.activeTrigger = -1;
            }
            // The Y event uses the entity's own data[27] and data[22], and is skipped when
            // data[22] is -1 or 0xFFFF.
            if (allowMoveY && entity.data[22] != -1 && entity.data[22] != 0xFFFF) {
                GameWorld.queueEvent(100, entity.data[27], entity.data[22], -1);
            }
        }
        entity.overlapResolved = true;
    }
}
