/*
 * Shows the puzzle settings and keeps each control in step with values stored through AdConfig.
 * Every user change is passed on to the host, which onAttach requires to implement
 * SettingsListener. onCreateView binds the views, fills them from storage and only then attaches
 * listeners, so the first fill neither writes back nor notifies anyone. Mode, piece count and the
 * number/rotate switch together set one derived value, the star rating, which refreshStars
 * recomputes and stores whenever any of them changes. pieceState and suppressToggle are the state
 * shared between handlers, suppressToggle also across a delayed Runnable.
 */
package app.puzzle

import android.content.Context
import android.widget.ImageButton
import androidx.core.content.ContextCompat
import com.rallabex.fineartpuzzlegamesfree.R
import com.davidmiguel.multistateswitch.StateStyle

class SettingsFragment : androidx.fragment.app.Fragment() {
    companion object {
        private val TAG: String = "SettingsFragment"
        /**
         * Fallback mode when no puzzle type is stored; also the default passed to AdConfig when
         * reading the type.
         */
        val defaultMode: PuzzleType = PuzzleType.JIGSAW
        val defaultRotate: Boolean = false
        val defaultNumbers: Boolean = true
        /**
         * Smallest grid size. It is the stored default for the pieces key and the offset that
         * turns switch position 0 into size 3.
         */
        val minPieceState: Int = 3
        val maxStars: Int = 4
        val stateSeven: Int = 7
        val minStars: Int = 1
        val stateOneAlt: Int = 1
        /**
         * Grid size at which onPieceStateChanged forces the number/rotate switch to flip for a
         * moment.
         */
        private val toggleLevel: Int = 6

        /** The star count of the default grid, three pieces a side. */
        fun defaultStars(): Int = minStars
    }

    /**
     * Callbacks to the host. Every handler below checks listener for null before calling it, so a
     * detached fragment still stores changes.
     */
    interface SettingsListener {
        fun setTimeEnabled(enabled: Boolean)
        fun setPieceState(state: Int)
        fun setSoundEnabled(enabled: Boolean)
        fun setRotateEnabled(enabled: Boolean)
        fun setNumbersEnabled(enabled: Boolean)
        fun onCloseRequested()
        fun setPuzzleMode(mode: PuzzleType)
        fun onResetRequested()
    }

    private var closeButton: ImageButton? = null
    private var numberRotateSwitch: androidx.appcompat.widget.SwitchCompat? = null
    private var timeSwitch: androidx.appcompat.widget.SwitchCompat? = null
    private var soundSwitch: androidx.appcompat.widget.SwitchCompat? = null
    private var slidingRadio: android.widget.RadioButton? = null
    private var jigsawRadio: android.widget.RadioButton? = null
    /**
     * Set in onAttach to the host Context itself.
     */
    private var listener: SettingsListener? = null
    private var resetButton: android.widget.Button? = null
    private var pieceSwitch: com.davidmiguel.multistateswitch.MultiStateSwitch? = null
    /**
     * Grid size in pieces per side, 3 to 6. loadSettings fills it from storage and
     * onPieceStateChanged updates it; refreshStars reads it to pick the star count.
     */
    private var pieceState: Int = 0
    /**
     * Assigned in bindViews; reading it before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var starImageArray: Array<android.widget.ImageView?>
    // While set, toggling the number/rotate switch does not notify the listener
    private var suppressToggle: Boolean = false

    /**
     * Reads the mode from storage each time rather than caching it, so handlers see a change made
     * a moment earlier by onJigsawSelected or onSlidingSelected.
     */
    private fun getPuzzleMode(): PuzzleType {
        val value: Any? = AdConfig.getValue(requireContext(), AdConfig.getSettingsPrefsName(), AdConfig.getPuzzleTypeKey(), defaultMode.toString())
        val finalValue: Any = if (value != null) value else defaultMode.toString()
        // valueOf throws IllegalArgumentException for a string that names no PuzzleType constant,
        // and the cast throws if the stored value is not a String.
        return PuzzleType.valueOf(finalValue as String)
    }

    override fun onCreateView(
        inflater: android.view.LayoutInflater,
        container: android.view.ViewGroup?,
        savedInstanceState: android.os.Bundle?
    ): android.view.View {
        val rootView: android.view.View = inflater.inflate(R.layout.settings_fragment, container, false)
        // Order matters: views must exist before loadSettings fills them, and listeners come last
        // so that the setChecked and selectState calls in loadSettings reach no handler.
        bindViews(rootView, savedInstanceState)
        loadSettings()
        setListeners()
        return rootView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface fails here, at attach time, rather than at
        // the first callback.
        if (context is SettingsListener) {
            listener = context
        } else {
            throw ClassCastException(context.toString() + "Context must be SettingsListener")
        }
    }

    private fun bindViews(
        rootView: android.view.View,
        savedInstanceState: android.os.Bundle?
    ) {
        closeButton = rootView.findViewById(R.id.btnClose)
        slidingRadio = rootView.findViewById(R.id.optSlidingPuzzle)
        jigsawRadio = rootView.findViewById(R.id.optJigsawPuzzle)
        pieceSwitch = rootView.findViewById(R.id.switchPuzzlePieces)
        numberRotateSwitch = rootView.findViewById(R.id.switchNumberRotate)
        timeSwitch = rootView.findViewById(R.id.switchTime)
        soundSwitch = rootView.findViewById(R.id.switchSound)
        resetButton = rootView.findViewById(R.id.btnReset)

        val star1: android.widget.ImageView = rootView.findViewById(R.id.img_star_1)
        star1.setOnClickListener { view: android.view.View -> onStar1Clicked(view) }
        val star2: android.widget.ImageView = rootView.findViewById(R.id.img_star_2)
        star2.setOnClickListener { view: android.view.View -> onStar2Clicked(view) }
        val star3: android.widget.ImageView = rootView.findViewById(R.id.img_star_3)
        star3.setOnClickListener { view: android.view.View -> onStar3Clicked(view) }
        val star4: android.widget.ImageView = rootView.findViewById(R.id.img_star_4)
        star4.setOnClickListener { view: android.view.View -> onStar4Clicked(view) }
        // Index i holds the star for i + 1 stars; setStarCount relies on this order.
        starImageArray = arrayOf<android.widget.ImageView?>(star1, star2, star3, star4)

        val unselectedText: Int = ContextCompat.getColor(requireContext(), R.color.settings_fragment_multiswitch_unselected_text_color)
        val selectedText: Int = ContextCompat.getColor(requireContext(), R.color.main_btn_text_color)
        val selectedBg: Int = getResources().getColor(R.color.control_color_active)
        val style: StateStyle = StateStyle.Builder()
            .withTextColor(unselectedText)
            .withSelectedTextColor(selectedText)
            .withSelectedBackgroundColor(selectedBg)
            .build()

        // Adds four positions labelled with piece totals 9, 16, 25 and 36, the squares of grid
        // sizes 3 to 6. The numbers are formatted with the current locale's digits.
        if (pieceSwitch != null) {
            val opt1 = "x" + String.format(getResources().getConfiguration().locale, "%d", 9)
            val opt2 = "x" + String.format(getResources().getConfiguration().locale, "%d", 16)
            val opt3 = "x" + String.format(getResources().getConfiguration().locale, "%d", 25)
            val opt4 = "x" + String.format(getResources().getConfiguration().locale, "%d", 36)
            pieceSwitch!!.addStatesFromStrings(
                listOf(opt1, opt2, opt3, opt4),
                listOf(style, style, style, style)
            )
        }
    }

    /**
     * Stars 1 to 3 only move the piece switch; the star images change through onPieceStateChanged,
     * which calls refreshStars.
     */
    private fun onStar1Clicked(view: android.view.View) {
        if (pieceSwitch != null) {
            pieceSwitch!!.selectState(0)
        }
    }

    private fun onStar2Clicked(view: android.view.View) {
        if (pieceSwitch != null) {
            pieceSwitch!!.selectState(1)
        }
    }

    private fun onStar3Clicked(view: android.view.View) {
        if (pieceSwitch != null) {
            pieceSwitch!!.selectState(2)
        }
    }

    /**
     * Four stars need grid 6 plus rotate on in jigsaw mode or numbers off in slide mode, so the
     * switch is set to that first. Example in slide mode: setChecked(false) stores numbers off,
     * then selectState(3) gives pieceState 6 and refreshStars shows 4.
     */
    private fun onStar4Clicked(view: android.view.View) {
        if (numberRotateSwitch != null) {
            numberRotateSwitch!!.setChecked(getPuzzleMode() == PuzzleType.JIGSAW)
        }
        if (pieceSwitch != null) {
            pieceSwitch!!.selectState(3)
        }
    }

    /**
     * If the stored mode is neither SLIDE nor JIGSAW, no radio is checked and the switch keeps its
     * layout label and state.
     */
    private fun loadSettings() {
        if (getPuzzleMode() == PuzzleType.SLIDE) {
            if (slidingRadio != null) {
                slidingRadio!!.setChecked(true)
            }
            if (numberRotateSwitch != null) {
                numberRotateSwitch!!.setText(getString(R.string.numbers))
                numberRotateSwitch!!.setChecked(
                    AdConfig.getValue(requireContext(), AdConfig.getSettingsPrefsName(), AdConfig.getNumbersKey(), defaultNumbers) as Boolean
                )
            }
        }
        if (getPuzzleMode() == PuzzleType.JIGSAW) {
            if (jigsawRadio != null) {
                jigsawRadio!!.setChecked(true)
            }
            if (numberRotateSwitch != null) {
                numberRotateSwitch!!.setText(getString(R.string.rotate))
                numberRotateSwitch!!.setChecked(
                    AdConfig.getValue(requireContext(), AdConfig.getSettingsPrefsName(), AdConfig.getRotateKey(), defaultRotate) as Boolean
                )
            }
        }

        // Defaults to 3, the smallest grid, when nothing is stored.
        pieceState = AdConfig.getValue(requireContext(), AdConfig.getSettingsPrefsName(), AdConfig.getPiecesKey(), minPieceState) as Int

        if (timeSwitch != null) {
            timeSwitch!!.setChecked(
                AdConfig.getValue(requireContext(), AdConfig.getSettingsPrefsName(), AdConfig.getTimeKey(), true) as Boolean
            )
        }
        if (soundSwitch != null) {
            soundSwitch!!.setChecked(
                AdConfig.getValue(requireContext(), AdConfig.getSettingsPrefsName(), AdConfig.getSoundKey(), true) as Boolean
            )
        }
        // A stored value outside 3 to 6 leaves the piece switch without a selected position, and
        // refreshStars then changes nothing.
        when (pieceState) {
            3 -> pieceSwitch?.selectState(0, false)
            4 -> pieceSwitch?.selectState(1, false)
            5 -> pieceSwitch?.selectState(2, false)
            6 -> pieceSwitch?.selectState(3, false)
        }
        refreshStars()
    }

    /**
     * Turns off stars count to 3 and turns on stars 0 to count minus 1, then stores count.
     * Example: count 2 gives on, on, off, off. A count above 4 would index past the array;
     * refreshStars only passes 1 to 4.
     */
    private fun setStarCount(count: Int) {
        for (i in count until starImageArray.size) {
            starImageArray[i]?.setImageResource(R.drawable.star_off)
        }
        for (i in 0 until count) {
            starImageArray[i]?.setImageResource(R.drawable.star_on)
        }
        AdConfig.putValue(requireContext(), AdConfig.getSettingsPrefsName(), AdConfig.getStarsKey(), count)
    }

    /**
     * Grid sizes 3, 4 and 5 map to 1, 2 and 3 stars. Size 6 gives 4 stars only with the harder
     * option (numbers hidden in slide mode, rotation on in jigsaw mode), otherwise 3. It reads
     * those options from storage, so callers must store before calling.
     */
    private fun refreshStars() {
        when (pieceState) {
            3 -> setStarCount(1)
            4 -> setStarCount(2)
            5 -> setStarCount(3)
            6 -> {
                if (getPuzzleMode() == PuzzleType.SLIDE) {
                    val numbersOn: Boolean = AdConfig.getValue(requireContext(), AdConfig.getSettingsPrefsName(), AdConfig.getNumbersKey(), defaultNumbers) as Boolean
                    if (!numbersOn) {
                        setStarCount(4)
                    } else {
                        setStarCount(3)
                    }
                } else {
                    val rotateOn: Boolean = AdConfig.getValue(requireContext(), AdConfig.getSettingsPrefsName(), AdConfig.getRotateKey(), defaultRotate) as Boolean
                    if (rotateOn) {
                        setStarCount(4)
                    } else {
                        setStarCount(3)
                    }
                }
            }
        }
    }

    private fun setListeners() {
        if (numberRotateSwitch != null) {
            numberRotateSwitch!!.setOnCheckedChangeListener(object : android.widget.CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(btn: android.widget.CompoundButton, isOn: Boolean) {
                    this@SettingsFragment.onNumberRotateToggled(btn, isOn)
                }
            })
        }
        if (soundSwitch != null) {
            soundSwitch!!.setOnCheckedChangeListener(object : android.widget.CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(btn: android.widget.CompoundButton, isOn: Boolean) {
                    this@SettingsFragment.onSoundToggled(btn, isOn)
                }
            })
        }
        if (timeSwitch != null) {
            timeSwitch!!.setOnCheckedChangeListener(object : android.widget.CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(btn: android.widget.CompoundButton, isOn: Boolean) {
                    this@SettingsFragment.onTimeToggled(btn, isOn)
                }
            })
        }
        if (closeButton != null) {
            closeButton!!.setOnClickListener { view: android.view.View -> onCloseClicked(view) }
        }
        if (jigsawRadio != null) {
            jigsawRadio!!.setOnCheckedChangeListener(object : android.widget.CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(btn: android.widget.CompoundButton, isOn: Boolean) {
                    this@SettingsFragment.onJigsawSelected(btn, isOn)
                }
            })
        }
        if (slidingRadio != null) {
            slidingRadio!!.setOnCheckedChangeListener(object : android.widget.CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(btn: android.widget.CompoundButton, isOn: Boolean) {
                    this@SettingsFragment.onSlidingSelected(btn, isOn)
                }
            })
        }
        if (pieceSwitch != null) {
            pieceSwitch!!.addStateListener { index, state ->
                this@SettingsFragment.onPieceStateChanged(index, state)
            }
        }
        // Unlike the views above, the reset button is not null-checked.
        resetButton!!.setOnClickListener { view: android.view.View -> onResetClicked(view) }
    }

    /**
     * One switch stands for two stored options. The current mode picks the key, so the mode must
     * already be stored when this runs.
     */
    private fun onNumberRotateToggled(btn: android.widget.CompoundButton, isOn: Boolean) {
        if (getPuzzleMode() == PuzzleType.SLIDE) {
            AdConfig.putValue(requireContext(), AdConfig.getSettingsPrefsName(), AdConfig.getNumbersKey(), isOn)
            // Runs after the store because refreshStars reads the value back from storage.
            refreshStars()
            // suppressToggle blocks only the notification; the value is still stored and the stars
            // still refresh.
            if (listener != null && !suppressToggle) {
                listener!!.setNumbersEnabled(isOn)
            }
        }
        if (getPuzzleMode() == PuzzleType.JIGSAW) {
            AdConfig.putValue(requireContext(), AdConfig.getSettingsPrefsName(), AdConfig.getRotateKey(), isOn)
            refreshStars()
            if (listener != null && !suppressToggle) {
                listener!!.setRotateEnabled(isOn)
            }
        }
    }

    private fun onSoundToggled(btn: android.widget.CompoundButton, isOn: Boolean) {
        AdConfig.putValue(requireContext(), AdConfig.getSettingsPrefsName(), AdConfig.getSoundKey(), isOn)
        if (listener != null) {
            listener!!.setSoundEnabled(isOn)
        }
    }

    private fun onResetClicked(view: android.view.View) {
        val builder: android.app.AlertDialog.Builder = android.app.AlertDialog.Builder(
            activity,
            R.style.PuzzleDialog
        )
        // The positive slot carries the cancel label and the negative slot the yes label, so
        // confirming runs through setNegativeButton below.
        builder.setMessage(getString(R.string.are_you_sure))
        builder.setPositiveButton(
            resources.getString(R.string.cancel),
            object : android.content.DialogInterface.OnClickListener {
                override fun onClick(dialog: android.content.DialogInterface?, which: Int) {
                    this@SettingsFragment.onCancelClicked(dialog, which)
                }
            }
        )
        builder.setNegativeButton(
            resources.getString(R.string.yes),
            object : android.content.DialogInterface.OnClickListener {
                override fun onClick(dialog: android.content.DialogInterface?, which: Int) {
                    this@SettingsFragment.onResetConfirmed(dialog, which)
                }
            }
        )
        builder.show()
    }

    private fun onResetConfirmed(dialog: android.content.DialogInterface?, which: Int) {
        // Listeners are attached by now, so every control whose state changes while loadSettings
        // reloads fires its handler. That handler stores the value again and notifies the host
        // before onResetRequested is sent.
        AdConfig.reset(requireContext(), AdConfig.getResetName())
        loadSettings()
        if (listener != null) {
            listener!!.onResetRequested()
        }
    }

    private fun onTimeToggled(btn: android.widget.CompoundButton, isOn: Boolean) {
        AdConfig.putValue(requireContext(), AdConfig.getSettingsPrefsName(), AdConfig.getTimeKey(), isOn)
        if (listener != null) {
            listener!!.setTimeEnabled(isOn)
        }
    }

    private fun onCloseClicked(view: android.view.View) {
        if (listener != null) {
            listener!!.onCloseRequested()
        }
    }

    /**
     * Radio buttons also report being unchecked; only the one turning on acts.
     */
    private fun onJigsawSelected(btn: android.widget.CompoundButton, isOn: Boolean) {
        if (isOn) {
            // The mode is stored before the switch is set, because setChecked fires
            // onNumberRotateToggled, which picks its key from the stored mode. In the other order
            // the rotate value would be written under the numbers key.
            AdConfig.putValue(requireContext(), AdConfig.getSettingsPrefsName(), AdConfig.getPuzzleTypeKey(), PuzzleType.JIGSAW.toString())
            numberRotateSwitch!!.setText(getString(R.string.rotate))
            numberRotateSwitch!!.setChecked(
                AdConfig.getValue(requireContext(), AdConfig.getSettingsPrefsName(), AdConfig.getRotateKey(), defaultRotate) as Boolean
            )
            if (listener != null) {
                listener!!.setPuzzleMode(PuzzleType.JIGSAW)
            }
            // Recomputed because at grid 6 the star count depends on which option the mode uses.
            refreshStars()
        }
    }

    private fun onSlidingSelected(btn: android.widget.CompoundButton, isOn: Boolean) {
        if (isOn) {
            // Same order as onJigsawSelected: store the mode first so the switch's handler writes
            // the numbers key.
            AdConfig.putValue(requireContext(), AdConfig.getSettingsPrefsName(), AdConfig.getPuzzleTypeKey(), PuzzleType.SLIDE.toString())
            numberRotateSwitch!!.setText(getString(R.string.numbers))
            numberRotateSwitch!!.setChecked(
                AdConfig.getValue(requireContext(), AdConfig.getSettingsPrefsName(), AdConfig.getNumbersKey(), defaultNumbers) as Boolean
            )
            if (listener != null) {
                listener!!.setPuzzleMode(PuzzleType.SLIDE)
            }
            refreshStars()
        }
    }

    /**
     * Example: index 2 gives pieceState 5, stored and sent to the host, then refreshStars shows 3
     * stars.
     */
    private fun onPieceStateChanged(index: Int, state: com.davidmiguel.multistateswitch.State) {
        // Switch positions 0..3 map to grid sizes 3..6
        pieceState = index + minPieceState
        // At grid 6 the switch is flipped to the 4-star setting and flipped back 300 ms later by a
        // posted Runnable. suppressToggle keeps both flips from reaching the host, but each flip
        // still stores the option and refreshes the stars. Example: slide mode with numbers on
        // shows 4 stars until the restore runs, then 3.
        if (pieceState == toggleLevel) {
            val sw: androidx.appcompat.widget.SwitchCompat = numberRotateSwitch!!
            if (getPuzzleMode() == PuzzleType.SLIDE) {
                if (sw.isChecked()) {
                    suppressToggle = true
                    sw.setChecked(false)
                    sw.postDelayed(
                        object : java.lang.Runnable {
                            override fun run() {
                                this@SettingsFragment.restoreNumberRotateOn()
                            }
                        },
                        300L
                    )
                }
            } else if (!sw.isChecked()) {
                suppressToggle = true
                sw.setChecked(true)
                sw.postDelayed(
                    object : java.lang.Runnable {
                        override fun run() {
                            this@SettingsFragment.restoreNumberRotateOff()
                        }
                    },
                    300L
                )
            }
        }

        // Stored after any toggle handling, so the final refreshStars sees the new grid size
        // together with the restored or unchanged option.
        AdConfig.putValue(requireContext(), AdConfig.getSettingsPrefsName(), AdConfig.getPiecesKey(), pieceState)
        if (listener != null) {
            listener!!.setPieceState(pieceState)
        }
        refreshStars()
    }

    private fun restoreNumberRotateOn() {
        // suppressToggle is cleared only after setChecked, so this restoring toggle is also hidden
        // from the host.
        numberRotateSwitch!!.setChecked(true)
        suppressToggle = false
    }

    private fun restoreNumberRotateOff() {
        numberRotateSwitch!!.setChecked(false)
        suppressToggle = false
    }

    private fun onCancelClicked(dialog: android.content.DialogInterface?, which: Int) {
        // Closes the dialog with no change to the settings.
        dialog!!.cancel()
    }
}
